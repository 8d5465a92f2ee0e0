/*
 * Holds the network name, description and target host for a network-creation call; with no
 * constructor arguments, every field stays null until its setter is called.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

public class CreateNetworkRequest {

    private String networkName;
    private String description;
    private HypervHost host;

    public String getDescription() {
        return description;
    }

    /**
     * Each setter returns this, so a request can be assembled in one expression such as new
     * CreateNetworkRequest().setNetworkName(n).setHost(h).
     */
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

    public HypervHost getHost() {
        return host;
    }

    public CreateNetworkRequest setHost(HypervHost host) {
        this.host = host;
        return this;
    }
}
