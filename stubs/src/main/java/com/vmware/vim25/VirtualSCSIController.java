/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualSCSIController extends VirtualController {
    public VirtualSCSISharing sharedBus;

    public VirtualSCSISharing getSharedBus() {
        return sharedBus;
    }

    public void setSharedBus(VirtualSCSISharing sharedBus) {
        this.sharedBus = sharedBus;
    }
}
