/*
 * Keeps the plugin's object types in an enum that implements the shared plugin type interface, so
 * they can be passed wherever a plugin type is expected.
 */
package com.company.product.api.plugin.plugins.vcloud.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

    /**
     * Object types this plugin reports, for example as volatile objects.
     */
    public enum TYPE implements PluginConstants.PluginType {
        VC, VM, DATASTORE, DIRECTOR, HOST, ORG, VAPP, VAPP_NETWORK, VAPP_STORAGE, VDC, VDC_NETWORK, VDC_STORAGE_PROFILE, VIRTUAL_DISK, VIRTUAL_NIC, SNAPSHOT
    }
}
