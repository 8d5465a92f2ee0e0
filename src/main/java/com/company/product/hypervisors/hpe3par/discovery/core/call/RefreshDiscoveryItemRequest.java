/*
 * A request naming the one discovery item to refresh, along with whatever AsyncSupportedRequest
 * provides.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private Hpe3ParDiscoveryItem discoveryItem;

    public Hpe3ParDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this request so calls can be chained. Nothing stops the item from being left null.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(Hpe3ParDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

}
