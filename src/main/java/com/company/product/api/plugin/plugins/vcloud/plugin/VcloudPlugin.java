/*
 * Plugin contract combining the base plugin and job execution support with access to a management
 * service for direct host and VM operations.
 */
package com.company.product.api.plugin.plugins.vcloud.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;

/**
 * The vCloud Director plugin: runs vApp and VM jobs and manages the VMs behind them.
 */
public interface VcloudPlugin extends Plugin, SupportsJobExecution {

    EsxManagementService getEsxManagementService();
}
