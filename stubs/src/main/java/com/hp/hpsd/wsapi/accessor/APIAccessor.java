package com.hp.hpsd.wsapi.accessor;

public class APIAccessor {
}
