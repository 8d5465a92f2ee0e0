/*
 * The entry point the host uses to get a fresh Plugin for a PLUGIN_TYPE before injecting its
 * services.
 */
package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Builds a new plugin of the given type on every call.
 */
public interface PluginFactory {

    Plugin createPlugin(PluginConstants.PLUGIN_TYPE type) throws PluginCreateException;
}
