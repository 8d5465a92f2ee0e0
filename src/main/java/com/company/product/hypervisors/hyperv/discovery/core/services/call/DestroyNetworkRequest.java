/*
 * Names a network to remove by its identifier, together with the host it belongs to; both fields
 * start null and are filled through setters that return this for chaining.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

public class DestroyNetworkRequest {

    private String networkUuid;
    private HypervHost host;

    public String getNetworkUuid() {
        return networkUuid;
    }

    public DestroyNetworkRequest setNetworkUuid(String networkUuid) {
        this.networkUuid = networkUuid;
        return this;
    }

    public HypervHost getHost() {
        return host;
    }

    public DestroyNetworkRequest setHost(HypervHost host) {
        this.host = host;
        return this;
    }
}
