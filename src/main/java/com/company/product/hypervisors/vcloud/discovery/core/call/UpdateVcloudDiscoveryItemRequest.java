/*
 * Extends the create request with the existing VcloudDiscoveryItem being changed and a confirmed
 * flag. One object therefore carries both the new connection values and the item they apply to.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;

public class UpdateVcloudDiscoveryItemRequest extends CreateVcloudDiscoveryItemRequest {
    private VcloudDiscoveryItem discoveryItem;
    /**
     * Boxed, so null (never set) is distinct from false. Testing it with if (getConfirmed())
     * throws NullPointerException on unboxing when it is unset.
     */
    private Boolean confirmed;

    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateVcloudDiscoveryItemRequest setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateVcloudDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
