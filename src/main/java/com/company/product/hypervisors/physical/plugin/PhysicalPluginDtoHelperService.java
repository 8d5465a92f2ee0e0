/*
 * Translates between the physical module's type enum and the plugin-side type constants in both
 * directions. Two static methods map the same four kinds onto each other: machine, volume, volume
 * snapshot and disk.
 */
package com.company.product.hypervisors.physical.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;

import org.springframework.stereotype.Service;

@Service
public class PhysicalPluginDtoHelperService {

    /**
     * Any other physical type throws FeatureNotSupportedException naming that type; a null type
     * throws NullPointerException from the switch itself.
     */
    public static PluginConstants.PluginType toPluginType(PhysicalConstants.TYPE type) {
        PluginConstants.PluginType result;
        switch (type) {
            case PM:
                result = Constants.TYPE.PM;
                break;
            case PHYSICAL_VOLUME:
                result = Constants.TYPE.VOLUME;
                break;
            case PHYSICAL_VOLUME_SNAPSHOT:
                result = Constants.TYPE.VOLUME_SNAPSHOT;
                break;
            case PHYSICAL_DISK:
                result = Constants.TYPE.PHYSICAL_DISK;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Inverse of toPluginType for the same four cases, returned as HasTypeId. Any other constant
     * throws FeatureNotSupportedException, so a value round-trips only when it is one of the four.
     */
    public static HasTypeId toPhysicalType(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case PM:
                result = PhysicalConstants.TYPE.PM;
                break;
            case VOLUME:
                result = PhysicalConstants.TYPE.PHYSICAL_VOLUME;
                break;
            case VOLUME_SNAPSHOT:
                result = PhysicalConstants.TYPE.PHYSICAL_VOLUME_SNAPSHOT;
                break;
            case PHYSICAL_DISK:
                result = PhysicalConstants.TYPE.PHYSICAL_DISK;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

}
