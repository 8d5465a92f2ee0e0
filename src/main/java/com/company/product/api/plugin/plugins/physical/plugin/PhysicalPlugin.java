package com.company.product.api.plugin.plugins.physical.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The physical machine plugin: backs up machines through their transporter and restores them bare metal.
 */
public interface PhysicalPlugin extends Plugin {
}
