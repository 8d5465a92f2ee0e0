/*
 * Async refresh request naming one Office365DiscoveryItem; the integration fills the inherited
 * fields through copyTo and then calls setDiscoveryItem.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private Office365DiscoveryItem discoveryItem;

    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this so it can follow copyTo in a single chain.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
