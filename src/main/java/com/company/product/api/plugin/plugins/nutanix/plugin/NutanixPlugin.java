package com.company.product.api.plugin.plugins.nutanix.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The Nutanix AHV plugin: runs backup and recovery jobs of AHV VMs.
 */
public interface NutanixPlugin extends Plugin, SupportsJobExecution {
}
