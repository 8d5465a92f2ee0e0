/*
 * Names a virtual machine and how to destroy it: DESTROY_TYPE chooses inventory only, physical
 * only or both. Setters return this for chaining, and the base is VolatileObjectAwareRequest, not
 * AsyncSupportedRequest.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

public class DestroyVirtualMachineRequest extends VolatileObjectAwareRequest {
    private VirtualMachine virtualMachine;

    /**
     * Specifies how the VM data should be destroyed
     */
    public enum DESTROY_TYPE {
        INVENTORY_ONLY,
        PHYSICAL_ONLY,
        BOTH,
    }

    /**
     * BOTH applies when setDestroyType is never called, and passing null to that setter replaces
     * the default with null.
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
