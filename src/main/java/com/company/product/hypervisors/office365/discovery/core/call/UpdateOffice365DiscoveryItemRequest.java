/*
 * Create-request fields plus the existing Office365DiscoveryItem to update. Inherited setters
 * return the base type, so call setDiscoveryItem first when chaining, e.g. new
 * UpdateOffice365DiscoveryItemRequest().setDiscoveryItem(item).setName(n).
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

public class UpdateOffice365DiscoveryItemRequest extends CreateOffice365DiscoveryItemRequest {
    private Office365DiscoveryItem discoveryItem;

    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateOffice365DiscoveryItemRequest setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
