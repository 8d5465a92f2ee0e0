/*
 * Ping request that may carry a realtime replication host description. The no-argument constructor
 * leaves hostInfo null, and the other constructor sets it.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class PingRequest extends AbstractJsonRequest {
    private RealtimeReplicationHostInfo hostInfo;

    /**
     * Builds a ping with no host information attached.
     */
    public PingRequest() {
    }

    public PingRequest(RealtimeReplicationHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }
}
