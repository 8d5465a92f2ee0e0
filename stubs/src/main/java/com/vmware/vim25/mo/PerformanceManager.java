/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfQuerySpec;

/**
 * The performance statistics of a server. The stand-in keeps no statistics: it knows no counters and
 * gives no samples.
 */
public class PerformanceManager extends ManagedObject {

    public PerformanceManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public PerfCounterInfo[] getPerfCounter() {
        return new PerfCounterInfo[0];
    }

    public PerfEntityMetricBase[] queryPerf(PerfQuerySpec[] querySpec) {
        return new PerfEntityMetricBase[0];
    }
}
