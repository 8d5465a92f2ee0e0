/*
 * Request carrying one PhysicalDiscoveryItem on top of AsyncSupportedRequest; the item stays null
 * until set through a setter that returns this request for chaining.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private PhysicalDiscoveryItem discoveryItem;

    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(PhysicalDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
