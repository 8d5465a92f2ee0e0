/*
 * Identifies a network to destroy by its UUID together with the NutanixCluster it belongs to. Both
 * start null and are set by chained setters that return the same request.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;

public class    DestroyNetworkRequest {

    private String networkUuid;
    private NutanixCluster cluster;


    public String getNetworkUuid() {
        return networkUuid;
    }

    public DestroyNetworkRequest setNetworkUuid(String networkUuid) {
        this.networkUuid = networkUuid;
        return this;
    }

    public NutanixCluster getCluster() {
        return cluster;
    }

    public DestroyNetworkRequest setCluster(NutanixCluster cluster) {
        this.cluster = cluster;
        return this;
    }
}
