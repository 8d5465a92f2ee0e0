package com.company.product.services.multitenancy.util;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * Mutable holder for one tenant. The identifier is the tenant UUID when built from a Tenant.
 * isMasterTenant decides by identifier alone, never by tenantId.
 */
public class TenantInfo {
    private String name;
    private String identifier;
    private Long tenantId;
    private boolean enabled;
    private boolean remoteTenant;

    public static TenantInfo createMasterTenant(boolean enabled) {
        // The master tenant uses identifier "0", the key TenantLocal.getMaster reads, and it is
        // never remote.
        return new TenantInfo("MASTER_TENANT",
                MultitenancyConstants.MASTER_TENANT_ID, "0",
                enabled, false);
    }

    /**
     * enabled is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public TenantInfo(String name, Long id, String identifier, Boolean enabled, boolean remoteTenant) {
        this.name = name;
        this.identifier = identifier;
        this.tenantId = id;
        this.enabled = enabled;
        this.remoteTenant = remoteTenant;
    }

    /**
     * Copies field by field, so later setter calls on the source are not reflected here.
     */
    public TenantInfo(final TenantInfo tenant) {
        this.name = tenant.getName();
        this.identifier = tenant.getIdentifier();
        this.tenantId = tenant.getTenantId();
        this.enabled = tenant.isEnabled();
        this.remoteTenant = tenant.isRemoteTenant();
    }

    public TenantInfo(final Tenant tenant) {
        this.name = tenant.getName();
        this.identifier = tenant.getUuid();
        this.tenantId = tenant.getId();
        // A tenant without state info counts as disabled.
        this.enabled = (tenant.getStateInfo() != null) ? tenant.getStateInfo().getEnabled() : false;
        this.remoteTenant = tenant.isRemoteTenant();
    }

    /**
     * The same copy, but with enabled replaced. The source is left untouched.
     */
    public TenantInfo(final TenantInfo tenant, boolean enabledOverride) {
        this.name = tenant.getName();
        this.identifier = tenant.getIdentifier();
        this.tenantId = tenant.getTenantId();
        this.enabled = enabledOverride;
        this.remoteTenant = tenant.isRemoteTenant();
    }

    /**
     * Returns true if the tenant is enabled. Default is false. 
     * 
     * @return true if the tenant is enabled, false otherwise.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns true if the tenant is the master tenant. 
     * 
     * @return true if the tenant is the master tenant, false otherwise.
     */
    public boolean isMasterTenant() {
        // Calling setIdentifier can change this result.
        return MultitenancyInfoService.isMasterTenant(this.identifier);
    }

    /**
     * Returns the name of the tenant. Default null.
     * 
     * @return the name of the tenant or null if undefined.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the tenant identifier. Default null.
     * 
     * @return the tenant identifier or null if undefined.
     */
    public String getIdentifier() {
        return this.identifier;
    }

    public Long getTenantId() {
        return this.tenantId;
    }

    public boolean isRemoteTenant() {
        return this.remoteTenant;
    }

    /**
     * Changes the name of the tenant.
     * 
     * @param name the name of the tenant.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Changes the identifier of the tenant.
     * 
     * @param identifier the identifier of the tenant.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Changes the id of the tenant.
     *
     * @param tenantId tenant id
     */
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Changes the enabled status of the tenant.
     *
     * @param enabled enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRemoteTenant(boolean remoteTenant) {
        this.remoteTenant = remoteTenant;
    }
}
