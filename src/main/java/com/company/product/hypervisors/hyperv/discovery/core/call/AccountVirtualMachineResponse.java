/*
 * Holds a single VirtualMachine, fixed at construction and read through getVm; it extends no
 * request base type.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;

public class AccountVirtualMachineResponse {
    private VirtualMachine vm;

    public AccountVirtualMachineResponse(VirtualMachine vm) {
        this.vm = vm;
    }

    public VirtualMachine getVm() {
        return vm;
    }
}
