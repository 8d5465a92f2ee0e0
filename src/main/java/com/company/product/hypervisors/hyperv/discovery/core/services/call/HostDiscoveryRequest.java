/*
 * Pairs a refresh context with the computer-system record of one host to discover; both fields are
 * null until set through setters that return this for chaining.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

public class HostDiscoveryRequest {

    /**
     * Kept by reference, so changes made to the context through another holder are also visible
     * through this request.
     */
    private RefreshContext refreshContext;
    private Msvm_ComputerSystem computerSystem;

    public RefreshContext getRefreshContext() {
        return refreshContext;
    }

    public HostDiscoveryRequest setRefreshContext(RefreshContext refreshContext) {
        this.refreshContext = refreshContext;
        return this;
    }

    public Msvm_ComputerSystem getComputerSystem() {
        return computerSystem;
    }

    public HostDiscoveryRequest setComputerSystem(Msvm_ComputerSystem computerSystem) {
        this.computerSystem = computerSystem;
        return this;
    }
}
