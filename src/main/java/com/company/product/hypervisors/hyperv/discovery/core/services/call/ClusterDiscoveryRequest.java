/*
 * Carries the inputs for discovering one cluster: a discovery item, a service handle, the cluster
 * record and a timestamp. The constructor sets all four fields, and each setter can replace one
 * afterwards. Nothing is validated and the objects are held by reference, so null is accepted and
 * callers share whatever they passed in.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;

public class ClusterDiscoveryRequest {

    private HypervDiscoveryItem di;
    private HypervService hypervService;
    private MSCluster_Cluster cluster;
    private DateTime timestamp;

    public ClusterDiscoveryRequest(HypervDiscoveryItem di,
                                   HypervService hypervService,
                                   MSCluster_Cluster cluster,
                                   DateTime timestamp) {
        this.di = di;
        this.hypervService = hypervService;
        this.cluster = cluster;
        this.timestamp = timestamp;
    }

    public HypervDiscoveryItem getDi() {
        return di;
    }

    /**
     * Returns this rather than a new request, so chained calls change the same instance that any
     * other holder of it sees.
     */
    public ClusterDiscoveryRequest setDi(HypervDiscoveryItem di) {
        this.di = di;
        return this;
    }

    public HypervService getHypervService() {
        return hypervService;
    }

    public ClusterDiscoveryRequest setHypervService(HypervService hypervService) {
        this.hypervService = hypervService;
        return this;
    }

    public MSCluster_Cluster getCluster() {
        return cluster;
    }

    public ClusterDiscoveryRequest setCluster(MSCluster_Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public ClusterDiscoveryRequest setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
