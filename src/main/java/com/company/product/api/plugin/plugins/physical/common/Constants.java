/*
 * Keeps the plugin's object types in an enum that implements the shared plugin type interface, so
 * they can be passed wherever a plugin type is expected.
 */
package com.company.product.api.plugin.plugins.physical.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

    /**
     * Object types this plugin reports, for example as volatile objects.
     */
    public enum TYPE implements PluginConstants.PluginType {
        PM, VOLUME, VOLUME_SNAPSHOT, PHYSICAL_DISK
    }
}
