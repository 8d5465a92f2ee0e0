/*
 * Request carrying one model VirtualMachine and a StopListener, both fixed by the constructor and
 * exposed only through getters. The listener travels with the VM, so the handler receives both
 * together. RefreshVirtualMachinesRequest holds the same pairing for a list of VMs.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshVirtualMachineRequest extends AbstractRequest {
    private VirtualMachine virtualMachine;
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
