/*
 * Bundles a Msvm_ComputerSystem record with the HypervDiscoveryItem and HypervHost it belongs to,
 * all set once in the constructor and exposed only through getters, on top of the
 * AsyncSupportedRequest base.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.request.AsyncSupportedRequest;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

public class AccountVirtualMachineRequest extends AsyncSupportedRequest {
    /**
     * Typed as the wsman Msvm_ComputerSystem class, unlike the VirtualMachine that
     * AccountVirtualMachineResponse holds.
     */
    private Msvm_ComputerSystem vm;
    private HypervDiscoveryItem di;
    private HypervHost host;

    public AccountVirtualMachineRequest(Msvm_ComputerSystem vm, HypervDiscoveryItem di, HypervHost host) {
        this.vm = vm;
        this.di = di;
        this.host = host;
    }

    public HypervHost getHost() {
        return host;
    }

    public Msvm_ComputerSystem getVm() {
        return vm;
    }

    public HypervDiscoveryItem getDi() {
        return di;
    }
}
