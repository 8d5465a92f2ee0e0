/*
 * Async-capable request pairing one VcloudDiscoveryItem with a list of VirtualCenterDiscoveryItem
 * entries. Both are supplied through chained setters that return this.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private VcloudDiscoveryItem discoveryItem;
    /**
     * Kept by reference and null until setVcenterItems is called. The accessors spell the name
     * Vcenter even though the field is vCenterItems.
     */
    private List<VirtualCenterDiscoveryItem> vCenterItems;

    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public List<VirtualCenterDiscoveryItem> getVcenterItems() {
        return vCenterItems;
    }

    public RefreshDiscoveryItemRequest setVcenterItems(List<VirtualCenterDiscoveryItem> vCenterItems) {
        this.vCenterItems = vCenterItems;
        return this;
    }
}
