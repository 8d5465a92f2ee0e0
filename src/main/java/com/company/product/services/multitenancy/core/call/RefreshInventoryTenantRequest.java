/*
 * Pairs a master vid for a discover item with a tenant uuid. Both are plain strings set through
 * chained setters and stay null until set.
 */
package com.company.product.services.multitenancy.core.call;

public class RefreshInventoryTenantRequest {
    private String discoverItemMasterVid;

    private String tenantUuid;

    public String getDiscoverItemMasterVid() {
        return discoverItemMasterVid;
    }

    public RefreshInventoryTenantRequest setDiscoverItemMasterVid(String discoverItemMasterVid) {
        this.discoverItemMasterVid = discoverItemMasterVid;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public RefreshInventoryTenantRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }
}
