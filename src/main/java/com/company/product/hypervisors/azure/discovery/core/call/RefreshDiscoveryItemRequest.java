/*
 * Request carrying the one discovery item to refresh, on top of whatever AsyncSupportedRequest
 * provides; its setter returns this for chaining.
 */
package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    /**
     * Stays null until setDiscoveryItem is called.
     */
    private AzureDiscoveryItem discoveryItem;

    public AzureDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(AzureDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

}
