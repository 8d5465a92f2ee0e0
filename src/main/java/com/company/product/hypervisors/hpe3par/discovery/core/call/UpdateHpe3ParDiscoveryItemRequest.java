/*
 * Adds the discovery item being changed to all the fields of a create request.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

public class UpdateHpe3ParDiscoveryItemRequest extends CreateHpe3ParDiscoveryItemRequest {

    private Hpe3ParDiscoveryItem discoveryItem;

    public Hpe3ParDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Inherited setters return the parent type, so in a chain call this one before them to keep it
     * reachable.
     */
    public UpdateHpe3ParDiscoveryItemRequest setDiscoveryItem(Hpe3ParDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
