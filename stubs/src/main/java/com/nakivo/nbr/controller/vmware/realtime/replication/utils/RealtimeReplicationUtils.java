/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.vmware.realtime.replication.utils;

import com.nakivo.nbr.controller.PluginStandIn;
import com.vmware.vim25.VirtualMachineConfigInfo;

public class RealtimeReplicationUtils {

    public static boolean isJournalDisk(String fileName) {
        throw PluginStandIn.unavailable();
    }

    public static String encodeVmConfig(VirtualMachineConfigInfo config) {
        throw PluginStandIn.unavailable();
    }
}
