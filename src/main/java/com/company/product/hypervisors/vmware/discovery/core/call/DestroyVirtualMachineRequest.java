/*
 * Holds a VirtualMachine model and one of the three DESTROY_TYPE scopes, set through fluent
 * setters that return this for chaining.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

public class DestroyVirtualMachineRequest extends VolatileObjectAwareRequest {
    public enum DESTROY_TYPE {
        INVENTORY_ONLY, PHYSICAL_ONLY, BOTH
    }

    private VirtualMachine virtualMachine;
    /**
     * Defaults to BOTH, so a request built without setDestroyType uses that scope. Passing null to
     * the setter replaces the default with null.
     */
    private DESTROY_TYPE destroyType = DESTROY_TYPE.BOTH;

    public DESTROY_TYPE getDestroyType() {
        return destroyType;
    }

    public DestroyVirtualMachineRequest setDestroyType(DESTROY_TYPE destroyType) {
        this.destroyType = destroyType;
        return this;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public DestroyVirtualMachineRequest setVirtualMachine(VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
        return this;
    }
}
