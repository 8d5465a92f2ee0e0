/*
 * Carries a discovery item id and a tenant UUID, on top of whatever AsyncSupportedRequest
 * contributes. The setters return this so they can be chained, and both fields stay null until
 * set.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshInventoryTenantsRequest extends AsyncSupportedRequest {
    private String discoverItemVid;
    private String tenantUuid;

    public String getDiscoverItemVid() {
        return discoverItemVid;
    }

    public RefreshInventoryTenantsRequest setDiscoverItemVid(String discoverItemVid) {
        this.discoverItemVid = discoverItemVid;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public RefreshInventoryTenantsRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }
}
