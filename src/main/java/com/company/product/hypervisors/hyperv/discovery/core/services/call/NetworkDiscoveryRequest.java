/*
 * Pairs a refresh context with the virtual Ethernet switch settings record of one network to
 * discover; both fields are null until set through setters that return this for chaining.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;

import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;

public class NetworkDiscoveryRequest {

    private RefreshContext refreshContext;
    /**
     * The getter hands back the same reference that was set, not a copy.
     */
    private Msvm_VirtualEthernetSwitchSettingData network;

    public RefreshContext getRefreshContext() {
        return refreshContext;
    }

    public NetworkDiscoveryRequest setRefreshContext(RefreshContext refreshContext) {
        this.refreshContext = refreshContext;
        return this;
    }

    public Msvm_VirtualEthernetSwitchSettingData getNetwork() {
        return network;
    }

    public NetworkDiscoveryRequest setNetwork(Msvm_VirtualEthernetSwitchSettingData network) {
        this.network = network;
        return this;
    }
}
