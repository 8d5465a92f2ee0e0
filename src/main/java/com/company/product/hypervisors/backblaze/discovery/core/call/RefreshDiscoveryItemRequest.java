/*
 * An AsyncSupportedRequest that carries one discovery item, set through a setter that returns the
 * request itself for chaining.
 */
package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    /**
     * Null until setDiscoveryItem is called; the item reference is kept, not copied.
     */
    private BackblazeDiscoveryItem discoveryItem;

    public BackblazeDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(BackblazeDiscoveryItem di) {
        this.discoveryItem = di;
        return this;
    }

}
