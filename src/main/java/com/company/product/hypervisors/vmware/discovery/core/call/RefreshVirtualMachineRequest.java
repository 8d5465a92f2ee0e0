/*
 * Carries one VirtualMachine model together with a StopListener in an AbstractRequest. Both are
 * fixed by the constructor and only read afterwards.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshVirtualMachineRequest extends AbstractRequest {
    private VirtualMachine virtualMachine;
    /**
     * Supplied by the caller and handed back unchanged by the getter; this class never invokes it.
     */
    private StopListener stopListener;

    public RefreshVirtualMachineRequest(VirtualMachine virtualMachine, StopListener stopListener) {
        this.virtualMachine = virtualMachine;
        this.stopListener = stopListener;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
