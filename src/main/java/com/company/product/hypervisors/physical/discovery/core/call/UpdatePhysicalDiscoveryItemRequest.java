/*
 * Extends the create request with the existing discovery item being changed and a confirmed flag,
 * so the name, host and credential fields serve both creation and update.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

public class UpdatePhysicalDiscoveryItemRequest extends CreatePhysicalDiscoveryItemRequest {

    private PhysicalDiscoveryItem discoveryItem;
    private Boolean confirmed;
    /**
     * Shadows the parent's field of the same name: the overridden accessors below read and write
     * only this one, so on an update request the parent's copy is never set.
     */
    private String proxyTransporterVid;

    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdatePhysicalDiscoveryItemRequest setDiscoveryItem(PhysicalDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdatePhysicalDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }

    @Override
    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    @Override
    public UpdatePhysicalDiscoveryItemRequest setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }
}
