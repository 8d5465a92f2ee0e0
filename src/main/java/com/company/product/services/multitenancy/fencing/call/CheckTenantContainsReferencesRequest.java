/*
 * Carries a tenant and a map from type keys to sets of numeric ids into a reference check. The
 * setters return this so that a request can be built in one chained expression.
 */
package com.company.product.services.multitenancy.fencing.call;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class CheckTenantContainsReferencesRequest {
    private Tenant tenant;
    /**
     * Because each value is a Set, duplicate ids under one key collapse into one.
     */
    private Map<HasTypeId, Set<Long>> checkVidList;

    public Map<HasTypeId, Set<Long>> getCheckVidList() {
        return checkVidList;
    }
    public CheckTenantContainsReferencesRequest setCheckVidList(Map<HasTypeId, Set<Long>> checkVidList) {
        this.checkVidList = checkVidList;
        return this;
    }

    public Tenant getTenant() {
        return tenant;
    }
    public CheckTenantContainsReferencesRequest setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }
}
