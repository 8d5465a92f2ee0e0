/*
 * Names a tenant by uuid and carries two node lists for inventory discovery, plus a flag to
 * refresh from master. Setters return this for chaining.
 */
package com.company.product.services.multitenancy.core.call;

import java.util.List;

public class InventoryTenantDiscoveryRequest {
    private String tenantUuid;

    /**
     * This and oldDiscoverNodes are raw Lists, so element types are not checked at compile time.
     * Both are null until set.
     */
    private List discoverNodes;

    private List oldDiscoverNodes;


    /**
     * This defaults to false when setRefreshFromMaster is never called.
     */
    private boolean refreshFromMaster;

    public List getDiscoverNodes() {
        return discoverNodes;
    }

    public InventoryTenantDiscoveryRequest setDiscoverNodes(List discoverNodes) {
        this.discoverNodes = discoverNodes;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public InventoryTenantDiscoveryRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public List getOldDiscoverNodes() {
        return oldDiscoverNodes;
    }

    public InventoryTenantDiscoveryRequest setOldDiscoverNodes(List oldDiscoverNodes) {
        this.oldDiscoverNodes = oldDiscoverNodes;
        return this;
    }

    public InventoryTenantDiscoveryRequest setRefreshFromMaster(boolean refreshFromMaster) {
        this.refreshFromMaster = refreshFromMaster;
        return this;
    }

    public boolean isRefreshFromMaster() {
        return refreshFromMaster;
    }
}
