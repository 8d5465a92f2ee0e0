/*
 * Wraps one VirtualMachine model as a result value, set once by the constructor and exposed only
 * through its getter.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;

public class AccountVirtualMachineResponse {
    private VirtualMachine vm;

    public AccountVirtualMachineResponse(VirtualMachine vm) {
        this.vm = vm;
    }

    public VirtualMachine getVm() {
        return vm;
    }
}
