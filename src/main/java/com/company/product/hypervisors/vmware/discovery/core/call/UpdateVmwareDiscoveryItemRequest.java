/*
 * Extends the create request with a VmwareDiscoveryItem and a confirmed flag. Inherited setters
 * return the parent type, so set these two fields before chaining any inherited setter.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

public class UpdateVmwareDiscoveryItemRequest extends CreateVmwareDiscoveryItemRequest {
    private VmwareDiscoveryItem discoveryItem;
    /**
     * Boxed Boolean, so it reads null until setConfirmed is called.
     */
    private Boolean confirmed;

    public VmwareDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateVmwareDiscoveryItemRequest setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateVmwareDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
