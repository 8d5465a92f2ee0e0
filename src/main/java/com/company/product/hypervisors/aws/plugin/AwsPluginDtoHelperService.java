/*
 * Converts between the AWS object types and the plugin's types, and turns a discovery item into
 * the account info the plugin works with. The two static switches are mirror images, so a type
 * mapped in one direction maps back to where it came from.
 */
package com.company.product.hypervisors.aws.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;

import org.springframework.stereotype.Service;

@Service
public class AwsPluginDtoHelperService
{
    /**
     * Inverse of toAwsType. A new type must be added to both switches, or it throws
     * FeatureNotSupportedException in one direction.
     */
    public static PluginConstants.PluginType toPluginType(AwsConstants.TYPE type)
    {
        // A null type throws NullPointerException at the switch, not FeatureNotSupportedException.
        switch (type)
        {
        case AWS_EC2INSTANCE:
            return Constants.TYPE.INSTANCE;
        case AWS_EC2INSTANCE_SNAPSHOT:
            return Constants.TYPE.SNAPSHOT;
        default:
            throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * For example, INSTANCE gives AWS_EC2INSTANCE, which toPluginType turns back into INSTANCE.
     * Callers receive the AWS constant typed as HasTypeId.
     */
    public static HasTypeId toAwsType(Constants.TYPE type)
    {
        switch (type)
        {
        case INSTANCE:
            return AwsConstants.TYPE.AWS_EC2INSTANCE;
        case SNAPSHOT:
            return AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT;
        default:
            throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * The account of the discovery item, to be worked with in the given region.
     */
    public AwsAccountInfo toPluginType(AwsDiscoveryItem di, String regionId)
    {
        // This instance method shares its name with the static toPluginType. The region comes from
        // the caller, not from the item, and the key pair is passed on as the item holds it.
        return new AwsAccountInfo(di.getName(), di.getAccessKey(), di.getSecretAccessKey(), regionId);
    }
}
