/*
 * Wraps the discovery item to refresh in a request type the platform's async request support can
 * carry; the item is fixed at construction and only read afterwards.
 */
package com.company.product.hypervisors.nimble.discovery.core.dto;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private final HpeNimbleDiscoveryItem discoveryItem;
    
    public HpeNimbleDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
    
    public RefreshDiscoveryItemRequest(HpeNimbleDiscoveryItem discoveryItem) {
        super();
        this.discoveryItem = discoveryItem;
    }
}
