/*
 * Bundles what is needed to discover one virtual machine: the discovery item, host,
 * computer-system record and timestamp, plus optionally a retry flag or a discovery context.
 * Fields are assigned only in the three constructors and there are no setters, so a request keeps
 * its values after construction. Every constructor sets the four core fields, and the overload
 * chosen decides whether the flag or the context is also filled.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.VmDiscoveryContext;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import org.joda.time.DateTime;

public class VmDiscoveryRequest {

    private HypervDiscoveryItem di;
    private HypervHost host;
    private Msvm_ComputerSystem computerSystem;
    private DateTime timestamp;
    /**
     * Stays null unless the constructor taking a VmDiscoveryContext is used.
     */
    private VmDiscoveryContext vmDiscoveryContext;
    /**
     * Defaults to false unless the constructor with the boolean argument receives true; no
     * constructor sets both this flag and the context.
     */
    private boolean isRetryToLoadNetworks;

    public VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host,
                              Msvm_ComputerSystem computerSystem, DateTime timestamp) {
        this.di = di;
        this.host = host;
        this.computerSystem = computerSystem;
        this.timestamp = timestamp;
    }

    public VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host,
                              Msvm_ComputerSystem computerSystem, DateTime timestamp,
                              boolean isRetryToLoadNetworks) {
        this.di = di;
        this.host = host;
        this.computerSystem = computerSystem;
        this.timestamp = timestamp;
        this.isRetryToLoadNetworks = isRetryToLoadNetworks;
    }

    /**
     * Leaves isRetryToLoadNetworks at its default of false.
     */
    public VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host,
                              Msvm_ComputerSystem computerSystem, DateTime timestamp,
                              VmDiscoveryContext vmDiscoveryContext) {
        this.di = di;
        this.host = host;
        this.computerSystem = computerSystem;
        this.timestamp = timestamp;
        this.vmDiscoveryContext = vmDiscoveryContext;
    }

    public VmDiscoveryContext getVmDiscoveryContext() {
        return vmDiscoveryContext;
    }

    public HypervHost getHost() {
        return host;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public HypervDiscoveryItem getDi() {
        return di;
    }

    public Msvm_ComputerSystem getComputerSystem() {
        return computerSystem;
    }

    public boolean isRetryToLoadNetworks() {
        return isRetryToLoadNetworks;
    }
}
