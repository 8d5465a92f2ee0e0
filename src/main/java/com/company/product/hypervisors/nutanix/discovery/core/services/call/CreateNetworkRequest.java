/*
 * Bundles what is needed to create a network: its name, a description and the NutanixDiscoveryItem
 * it belongs to. Every field starts null and is set through chained setters that return the same
 * request. There is no toString override, so printing it shows only the default Object form.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

public class CreateNetworkRequest {

    private String     networkName;
    private String     description;
    private NutanixDiscoveryItem discoveryItem;


    public String getDescription() {
        return description;
    }

    public CreateNetworkRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getNetworkName() {
        return networkName;
    }

    public CreateNetworkRequest setNetworkName(String networkName) {
        this.networkName = networkName;
        return this;
    }

    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public CreateNetworkRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
