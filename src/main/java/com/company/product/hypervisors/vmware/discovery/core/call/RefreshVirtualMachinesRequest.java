/*
 * Batch counterpart of RefreshVirtualMachineRequest: a list of VirtualMachine models plus one
 * StopListener shared by the whole list, both set once by the constructor.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.List;

public class RefreshVirtualMachinesRequest extends AbstractRequest {
    /**
     * Stored as the caller's list, not a copy, so changes made to it after construction show
     * through getVirtualMachines.
     */
    private List<VirtualMachine> virtualMachines;
    private StopListener stopListener;

    public RefreshVirtualMachinesRequest(List<VirtualMachine> virtualMachines, StopListener stopListener) {
        this.virtualMachines = virtualMachines;
        this.stopListener = stopListener;
    }

    public List<VirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
