/*
 * Gives the inherited tenant folder migration its folder name "plugin-data" and its module name
 * "plugin-settings". Every other behavior comes from the parent class.
 */
package com.company.product.services.plugin.migration;

import com.company.product.services.util.maintenance.core.interfaces.AbstractTenantFolderMigration;

import org.springframework.stereotype.Service;

@Service
public class PluginMigrationService extends AbstractTenantFolderMigration
{
    @Override
    protected String getFolderName()
    {
        return "plugin-data";
    }


    @Override
    public String getModuleName()
    {
        return "plugin-settings";
    }



}
