/*
 * Pairs a refresh context with one network configuration DTO for network discovery. Both are set
 * only by the constructor and exposed through getters, so the request cannot change after
 * creation.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;

public class DiscoverNetworkRequest {

    private RefreshContext refreshContext;
    private GetDtoAcropolisNetworkConfigDTO network;


    public DiscoverNetworkRequest(RefreshContext refreshContext, GetDtoAcropolisNetworkConfigDTO network) {
        this.refreshContext = refreshContext;
        this.network = network;
    }

    public RefreshContext getRefreshContext() {
        return refreshContext;
    }

    public GetDtoAcropolisNetworkConfigDTO getNetwork() {
        return network;
    }
}
