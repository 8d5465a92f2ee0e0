package com.company.product.services.multitenancy.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.storage.core.StorageFolderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TenantDefaultsService implements TenantLifecycleAware {
    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Registers the tenant-data and screenshot-data storage folders only when the master
        // tenant is enabled at startup; other tenants and later enables skip it.
        if (request.isStartup() && request.isMasterTenant()) {
            this.storageFolderService.register("tenant-data", true, false);
            this.storageFolderService.register("screenshot-data", true, false);
        }
    }
}
