package com.company.product.services.multitenancy.core.lifecycle;

/**
 * Represents interface of service that tenant initialization service is aware of.
 */
public interface TenantLifecycleAware {

    /**
     * runs when tenant is enabled/started.
     */
    default void tenantEnable(TenantLifecycleRequest request) throws Exception {}

    /**
     * runs after tenant is enabled/started.
     */
    default void tenantAfterEnable(TenantLifecycleRequest request) {}

    /**
     * runs when tenant is disabled.
     */
    default void tenantDisable(TenantLifecycleRequest request) throws Exception {}

    /**
     * runs after tenant is disabled.
     */
    default void tenantAfterDisable(TenantLifecycleRequest request) {}

    /**
     * runs when tenant is removed.
     */
    default void tenantRemove(TenantRemoveLifecycleRequest request) {}

    /**
     * runs after tenant is removed.
     */
    default void tenantAfterRemove(TenantRemoveLifecycleRequest request) {}
}
