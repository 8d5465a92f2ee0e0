/*
 * Pairs one VirtualMachine with a StopListener, both fixed by the constructor and read through
 * getters. RefreshVirtualMachinesRequest is the collection form, and it has setters as well.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

/**
 * This suppresses an IDE access-level inspection and does not change behaviour.
 */
@SuppressWarnings("WeakerAccess")
public class RefreshVirtualMachineRequest extends AbstractRequest {
    private VirtualMachine virtualMachine;
    private StopListener stopListener;

    public RefreshVirtualMachineRequest(VirtualMachine virtualMachine, StopListener stopListener) {
        this.virtualMachine = virtualMachine;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }
}
