package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * No checked exception is declared, so implementations must handle their own failures.
 */
public interface TenantReferenceToAware {

    /**
     * this method will be called when we remove some entity from specific tenant
     * because our entity exists in master tenant, other entities in tenants that refer our
     * entity should free references, and free tenant they refer in TenantReference
     */

    void freeTenantAndRemove(Tenant tenant);

}
