/*
 * Adds an existing WasabiDiscoveryItem to the inherited create fields. The inherited setters
 * return CreateWasabiDiscoveryItemRequest, so call setDiscoveryItem first when a chain must keep
 * the update type.
 */
package com.company.product.hypervisors.wasabi.discovery.core.call;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;

public class UpdateWasabiDiscoveryItemRequest extends CreateWasabiDiscoveryItemRequest {
    private WasabiDiscoveryItem discoveryItem;

    public UpdateWasabiDiscoveryItemRequest() {
    }

    public WasabiDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateWasabiDiscoveryItemRequest setDiscoveryItem(WasabiDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
