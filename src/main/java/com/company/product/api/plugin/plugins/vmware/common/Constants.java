/*
 * Holds the object types the VMware plugin reports, exposed through the shared plugin type
 * interface.
 */
package com.company.product.api.plugin.plugins.vmware.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

    /**
     * Object types this plugin reports, for example as volatile objects, and the kinds of target a
     * job writes to.
     */
    public enum TYPE implements PluginConstants.PluginType {
        VM, SNAPSHOT, ESX_HOST, CLUSTER, RESOURCE_POOL
    }
}
