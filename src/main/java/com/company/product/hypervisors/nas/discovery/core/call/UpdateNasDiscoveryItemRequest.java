/*
 * Adds two fields to the create request: the existing discovery item to change and a confirmation
 * flag.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;

/**
 * Inherited setters return CreateNasDiscoveryItemRequest, so when chaining, call setDiscoveryItem
 * and setConfirmed before them to keep this type.
 */
public class UpdateNasDiscoveryItemRequest extends CreateNasDiscoveryItemRequest {

    private NasDiscoveryItem discoveryItem;
    /**
     * Boxed Boolean that reads null until setConfirmed is called, so callers must check it before
     * unboxing.
     */
    private Boolean confirmed;

    public NasDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateNasDiscoveryItemRequest setDiscoveryItem(NasDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateNasDiscoveryItemRequest setConfirmed(Boolean confirmed){
        this.confirmed = confirmed;
        return this;
    }

}
