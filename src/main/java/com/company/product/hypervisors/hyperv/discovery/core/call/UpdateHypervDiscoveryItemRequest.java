/*
 * Adds two things to the create fields: the existing discovery item to change and a confirmed
 * flag. Each has a setter that returns this subclass type, so a chain should call them before the
 * inherited setters, which return the base type.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

public class UpdateHypervDiscoveryItemRequest extends CreateHypervDiscoveryItemRequest {
    private HypervDiscoveryItem discoveryItem;
    private Boolean confirmed;

    public HypervDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateHypervDiscoveryItemRequest setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateHypervDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
