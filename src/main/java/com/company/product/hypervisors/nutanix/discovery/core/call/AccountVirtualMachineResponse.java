/*
 * Carries back a single VirtualMachine, set once in the constructor and read through getVm; it has
 * no parent type and no setters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;

public class AccountVirtualMachineResponse {

    private VirtualMachine vm;

    public AccountVirtualMachineResponse(VirtualMachine vm) {
        this.vm = vm;
    }

    public VirtualMachine getVm() {
        return vm;
    }
}
