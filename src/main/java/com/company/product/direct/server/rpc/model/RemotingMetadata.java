/*
 * A read-only index shared by all calls. The outer map is wrapped unmodifiable here, while the
 * registry wraps each inner map itself.
 */
package com.company.product.direct.server.rpc.model;

import java.util.Collections;
import java.util.Map;

/**
 * Remoting methods by action name, then by method name.
 */
public class RemotingMetadata {
    private final Map<String, Map<String, RemotingMethod>> actions;

    public RemotingMetadata(Map<String, Map<String, RemotingMethod>> actions) {
        this.actions = Collections.unmodifiableMap(actions);
    }

    public Map<String, Map<String, RemotingMethod>> getActions() {
        return actions;
    }
}
