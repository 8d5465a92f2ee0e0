/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.vmware.realtime.replication;

import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.nakivo.nbr.controller.PluginStandIn;

/**
 * The library's client of a real-time replication daemon.
 */
public class RealtimeReplicationServiceImpl {

    private final RealtimeReplicationHostInfo hostInfo;

    public RealtimeReplicationServiceImpl(RealtimeReplicationHostInfo hostInfo, Object logService, Object settingsService) {
        this.hostInfo = hostInfo;
    }

    public Object sendRequest(Object request) {
        throw PluginStandIn.unavailable();
    }
}
