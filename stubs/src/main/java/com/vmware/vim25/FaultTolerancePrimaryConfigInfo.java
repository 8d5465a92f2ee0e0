/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class FaultTolerancePrimaryConfigInfo extends FaultToleranceConfigInfo {
    public ManagedObjectReference[] secondaries;

    public ManagedObjectReference[] getSecondaries() {
        return secondaries;
    }

    public void setSecondaries(ManagedObjectReference[] secondaries) {
        this.secondaries = secondaries;
    }
}
