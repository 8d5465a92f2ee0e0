/*
 * Update request that adds the existing discovery item to the inherited create fields, so the new
 * name, storage account and credentials travel alongside the item they change.
 */
package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;

public class UpdateAzureDiscoveryItemRequest extends CreateAzureDiscoveryItemRequest {
    private AzureDiscoveryItem discoveryItem;

    public AzureDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns the subclass type, unlike the inherited setters, so chain this call before them.
     */
    public UpdateAzureDiscoveryItemRequest setDiscoveryItem(AzureDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
