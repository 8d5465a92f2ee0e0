/*
 * Mutable result that carries a list of VirtualCenterDiscoveryItem entries. The list is stored by
 * reference and stays null until setVirtualCenters is called, and the setter returns this.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import java.util.List;

public class GetVirtualCentersResponse {
    private List<VirtualCenterDiscoveryItem> virtualCenters;

    public List<VirtualCenterDiscoveryItem> getVirtualCenters() {
        return virtualCenters;
    }

    public GetVirtualCentersResponse setVirtualCenters(List<VirtualCenterDiscoveryItem> virtualCenters) {
        this.virtualCenters = virtualCenters;
        return this;
    }
}
