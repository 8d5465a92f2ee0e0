/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.vmware.utils;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.nakivo.nbr.controller.PluginStandIn;

/**
 * The library's connection to a vCenter or ESX host.
 */
public class VmwareService {

    private final VmwareHypervisorHostInfo hostInfo;

    public VmwareService(VmwareHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    public String getThumbprint() {
        throw PluginStandIn.unavailable();
    }
}
