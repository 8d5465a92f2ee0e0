package com.company.product.api.plugin.plugins.hyperv.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The Hyper-V plugin: runs backup, replication and recovery jobs of Hyper-V VMs.
 */
public interface HypervPlugin extends Plugin, SupportsJobExecution {
}
