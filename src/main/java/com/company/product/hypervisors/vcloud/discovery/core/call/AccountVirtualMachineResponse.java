/*
 * Wraps one VirtualMachine model result. The constructor is the only place the value is set, and
 * it may be null.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;

public class AccountVirtualMachineResponse {
    private VirtualMachine vm;

    public AccountVirtualMachineResponse(VirtualMachine vm) {
        this.vm = vm;
    }

    public VirtualMachine getVm() {
        return vm;
    }
}
