/*
 * Identifies a tenant by UUID together with a boolean flag. Both are fixed at construction.
 */
package com.company.product.services.backup.core.call;

public class CollectTenantUsageBackupRepositoriesRequest {
    private String tenantUuid;
    private boolean tenantEnabled;

    public CollectTenantUsageBackupRepositoriesRequest(String tenantUuid, boolean tenantDisabled) {
        this.tenantUuid = tenantUuid;
        // The constructor parameter named tenantDisabled is stored unchanged into tenantEnabled,
        // so isTenantEnabled returns exactly the value that was passed.
        this.tenantEnabled = tenantDisabled;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public boolean isTenantEnabled() {
        return tenantEnabled;
    }
}
