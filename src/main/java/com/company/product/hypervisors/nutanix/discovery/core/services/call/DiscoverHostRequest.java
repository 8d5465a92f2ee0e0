/*
 * Pairs a refresh context with one host node DTO for host discovery. Unlike
 * DiscoverClusterRequest, it can be built in two ways: the two-argument constructor sets both
 * values at once, while the empty constructor leaves both null until the chained setters fill
 * them.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

public class DiscoverHostRequest {

    private RefreshContext refreshContext;
    private GetDtoApplianceConfigurationNodeDTO host;


    public DiscoverHostRequest(RefreshContext refreshContext, GetDtoApplianceConfigurationNodeDTO host) {
        this.refreshContext = refreshContext;
        this.host = host;
    }

    public DiscoverHostRequest() {
    }

    public DiscoverHostRequest setRefreshContext(RefreshContext refreshContext) {
        this.refreshContext = refreshContext;
        return this;
    }

    public DiscoverHostRequest setHost(GetDtoApplianceConfigurationNodeDTO host) {
        this.host = host;
        return this;
    }

    public RefreshContext getRefreshContext() {
        return refreshContext;
    }

    public GetDtoApplianceConfigurationNodeDTO getHost() {
        return host;
    }
}
