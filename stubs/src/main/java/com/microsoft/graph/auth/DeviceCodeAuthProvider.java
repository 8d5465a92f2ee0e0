package com.microsoft.graph.auth;

public class DeviceCodeAuthProvider {
}
