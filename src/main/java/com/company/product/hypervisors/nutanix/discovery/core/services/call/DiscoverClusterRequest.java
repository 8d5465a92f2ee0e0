/*
 * Pairs a refresh context with one cluster configuration DTO so the two travel together into
 * cluster discovery. Both are fixed at construction and there are no setters, so the request
 * cannot change once built.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

public class DiscoverClusterRequest {

    private RefreshContext refreshContext;
    private GetDtoApplianceConfigurationClusterDTO cluster;


    public DiscoverClusterRequest(RefreshContext refreshContext, GetDtoApplianceConfigurationClusterDTO cluster) {
        this.refreshContext = refreshContext;
        this.cluster = cluster;
    }

    public RefreshContext getRefreshContext() {
        return refreshContext;
    }

    public GetDtoApplianceConfigurationClusterDTO getCluster() {
        return cluster;
    }
}
