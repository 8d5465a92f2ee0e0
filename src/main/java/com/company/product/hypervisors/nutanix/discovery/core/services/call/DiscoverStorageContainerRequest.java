/*
 * Pairs a refresh context with one storage container configuration DTO for storage container
 * discovery. Both values are fixed by the constructor and there are no setters. They are stored by
 * reference, so changes made to the DTO itself still show through getStorageContainer.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;

public class DiscoverStorageContainerRequest {

    private RefreshContext refreshContext;
    private GetDtoApplianceConfigurationContainerDTO storageContainer;

    public DiscoverStorageContainerRequest(RefreshContext refreshContext,
                                           GetDtoApplianceConfigurationContainerDTO storageContainer) {
        this.refreshContext = refreshContext;
        this.storageContainer = storageContainer;
    }

    public RefreshContext getRefreshContext() {
        return refreshContext;
    }

    public GetDtoApplianceConfigurationContainerDTO getStorageContainer() {
        return storageContainer;
    }

}
