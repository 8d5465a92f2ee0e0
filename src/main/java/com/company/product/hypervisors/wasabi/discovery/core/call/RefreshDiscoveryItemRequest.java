/*
 * Wraps a single WasabiDiscoveryItem in an AsyncSupportedRequest. The item is null until
 * setDiscoveryItem is called, and that setter returns this so calls can be chained.
 */
package com.company.product.hypervisors.wasabi.discovery.core.call;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private WasabiDiscoveryItem discoveryItem;

    public RefreshDiscoveryItemRequest() {
    }

    public WasabiDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(WasabiDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
