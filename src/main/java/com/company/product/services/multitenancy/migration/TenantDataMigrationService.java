/*
 * Registers a folder-based migration module for tenant data by supplying only the folder name and
 * the module name; the copying itself is inherited from AbstractTenantFolderMigration.
 */
package com.company.product.services.multitenancy.migration;

import com.company.product.services.util.maintenance.core.interfaces.AbstractTenantFolderMigration;

import org.springframework.stereotype.Service;

@Service
public class TenantDataMigrationService extends AbstractTenantFolderMigration {

    public TenantDataMigrationService() {

    }

    @Override
    protected String getFolderName() {
        return "tenant-data";
    }

    @Override
    public String getModuleName() {
        return "tenant-data-settings";
    }
}
