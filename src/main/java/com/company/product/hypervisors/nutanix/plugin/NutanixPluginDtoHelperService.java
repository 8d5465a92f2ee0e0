/*
 * Translates between Nutanix inventory values and the plugin's types. Two static enum mappings are
 * inverses of each other, and one instance method turns a discovery item into the connection info
 * the plugin needs.
 */
package com.company.product.hypervisors.nutanix.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;

import org.springframework.stereotype.Service;

/**
 * Conversions between the Nutanix inventory and the types of the Nutanix plugin.
 */
@Service
public class NutanixPluginDtoHelperService {

    /**
     * Maps the inventory types the plugin knows (machines and their snapshots) to plugin types; toNutanixType maps
     * them back.
     */
    public static PluginConstants.PluginType toPluginType(NutanixConstants.TYPE type) {
        // A null type throws NullPointerException from the switch; any other type, such as
        // NUTANIX_CLUSTER, is rejected with FeatureNotSupportedException.
        switch (type) {
            case NUTANIX_VM:
                return Constants.TYPE.VM;
            case NUTANIX_SNAPSHOT:
                return Constants.TYPE.SNAPSHOT;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * Returns a NutanixConstants.TYPE constant typed as HasTypeId; unknown plugin types are
     * rejected the same way.
     */
    public static HasTypeId toNutanixType(Constants.TYPE type) {
        switch (type) {
            case VM:
                return NutanixConstants.TYPE.NUTANIX_VM;
            case SNAPSHOT:
                return NutanixConstants.TYPE.NUTANIX_SNAPSHOT;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * The Prism endpoint of the discovery item, as the plugin connects to it.
     */
    public NutanixHypervisorHostInfo toPluginType(NutanixDiscoveryItem di) {
        // The constructor takes its arguments by position: name, host, port, username and the
        // stored password, in that order.
        return new NutanixHypervisorHostInfo(di.getName(), di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }
}
