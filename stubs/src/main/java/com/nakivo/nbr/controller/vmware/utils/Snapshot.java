/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.vmware.utils;

import com.nakivo.nbr.controller.PluginStandIn;
import com.vmware.vim25.ManagedObjectReference;

public class Snapshot {

    public static void remove(ManagedObjectReference snapshot, VmwareService service, Object listener) {
        throw PluginStandIn.unavailable();
    }
}
