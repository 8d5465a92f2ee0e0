/*
 * Parameters for obtaining a RealtimeReplicationService: a target host and port, plus an optional
 * HostDetector callback.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The host and port of the I/O filter daemon or the journal service to talk to.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class GetRealtimeReplicationServiceRequest {
    private String host;
    private int port;
    /**
     * Kept out of toString output.
     */
    @ToString.Exclude
    private RealtimeReplicationService.HostDetector hostDetector;

    public GetRealtimeReplicationServiceRequest(String host, int port) {
        // The two-argument form leaves hostDetector null.
        this(host, port, null);
    }

    public GetRealtimeReplicationServiceRequest(String host, int port, RealtimeReplicationService.HostDetector hostDetector) {
        this.host = host;
        this.port = port;
        this.hostDetector = hostDetector;
    }
}
