/*
 * Carries a collection of virtual machines and a StopListener. Both are given to the constructor
 * and can later be replaced through setters that return this for chaining.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.Collection;

public class RefreshVirtualMachinesRequest extends AbstractRequest {
    private Collection<VirtualMachine> virtualMachines;
    private StopListener stopListener;

    /**
     * Returns the caller's collection itself, so additions or removals made elsewhere after
     * construction show up here.
     */
    public Collection<VirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public RefreshVirtualMachinesRequest setVirtualMachines(Collection<VirtualMachine> virtualMachines) {
        this.virtualMachines = virtualMachines;
        return this;
    }

    public RefreshVirtualMachinesRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    /**
     * This is the only constructor, so there is no empty form. Nothing checks either argument, so
     * null is stored as given.
     */
    public RefreshVirtualMachinesRequest(Collection<VirtualMachine> virtualMachines, StopListener stopListener) {
        this.virtualMachines = virtualMachines;
        this.stopListener = stopListener;
    }
}
