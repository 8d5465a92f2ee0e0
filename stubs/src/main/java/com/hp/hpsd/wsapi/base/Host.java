package com.hp.hpsd.wsapi.base;

public class Host {
}
