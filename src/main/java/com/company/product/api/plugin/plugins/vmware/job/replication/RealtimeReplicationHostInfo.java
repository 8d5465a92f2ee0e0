/*
 * Immutable host and port pair exposed as an endpoint; both final fields are set once in the
 * constructor and only have getters.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.misc.EndpointInfo;

import lombok.Getter;

/**
 * Address of a real-time replication daemon (the I/O filter daemon or the journal service).
 */
@Getter
public class RealtimeReplicationHostInfo implements EndpointInfo {

    private final String host;
    private final int port;

    public RealtimeReplicationHostInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
