/*
 * Bundles everything needed to discover a tenant. This is the tenant model, a session uuid, an
 * inventory, lists of transporters, repositories and users, an optional draft id and a
 * remote-tenant flag. It extends AsyncSupportedRequest and adds only fields with chained setters,
 * so it carries no behaviour of its own.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

public class DiscoverTenantRequest extends AsyncSupportedRequest {
    /**
     * The Tenant model object is held by reference, so changes made to it elsewhere are seen
     * through getTenant.
     */
    private Tenant tenant;
    private String sessionUuid;
    /**
     * This is the tenant's inventory DTO. It is null until setInventory is called.
     */
    private TenantInventoryDto inventory;
    /**
     * This list, like repositories and users, is stored by reference. The caller's list is the one
     * read back, and it may be null if never set.
     */
    private List<TransporterHostDto> transporters;
    private List<BackupRepositoryDto> repositories;
    private List<UserDto> users;
    /**
     * This is a Long, not a long, so it stays null when no draft id is given. Unboxing it without
     * a check throws.
     */
    private Long tenantDraftId;
    /**
     * This is false unless setRemoteTenant(true) is called.
     */
    private boolean remoteTenant;

    public Tenant getTenant() {
        return tenant;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public TenantInventoryDto getInventory() {
        return inventory;
    }

    public List<TransporterHostDto> getTransporters() {
        return transporters;
    }

    public List<BackupRepositoryDto> getRepositories() {
        return repositories;
    }

    public List<UserDto> getUsers() {
        return users;
    }

    public Long getTenantDraftId() {
        return tenantDraftId;
    }

    public boolean isRemoteTenant() {
        return remoteTenant;
    }

    public DiscoverTenantRequest setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public DiscoverTenantRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public DiscoverTenantRequest setInventory(TenantInventoryDto inventory) {
        this.inventory = inventory;
        return this;
    }

    public DiscoverTenantRequest setTransporters(List<TransporterHostDto> transporters) {
        this.transporters = transporters;
        return this;
    }

    public DiscoverTenantRequest setRepositories(List<BackupRepositoryDto> repositories) {
        this.repositories = repositories;
        return this;
    }

    public DiscoverTenantRequest setUsers(List<UserDto> users) {
        this.users = users;
        return this;
    }

    public DiscoverTenantRequest setTenantDraftId(Long tenantDraftId) {
        this.tenantDraftId = tenantDraftId;
        return this;
    }

    /**
     * Returns this, typed as DiscoverTenantRequest. The chain keeps this subtype after every
     * setter declared here.
     */
    public DiscoverTenantRequest setRemoteTenant(boolean remoteTenant) {
        this.remoteTenant = remoteTenant;
        return this;
    }
}
