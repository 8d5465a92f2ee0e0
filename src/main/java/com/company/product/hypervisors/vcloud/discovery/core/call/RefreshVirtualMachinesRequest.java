/*
 * List form of RefreshVirtualMachineRequest, in which many model VirtualMachine objects share one
 * StopListener. Both are set once through the constructor and exposed only through getters.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.List;

public class RefreshVirtualMachinesRequest extends AbstractRequest {
    private List<VirtualMachine> virtualMachines;
    private StopListener stopListener;

    /**
     * Keeps the caller's list reference rather than a copy, so changes to that list after
     * construction show through getVirtualMachines. A null or empty list is accepted as is.
     */
    public RefreshVirtualMachinesRequest(
            List<VirtualMachine> virtualMachines,
            StopListener stopListener) {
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
