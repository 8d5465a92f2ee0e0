/*
 * Provides the AWS object-type keys that the inherited describe overload turns into a job type
 * descriptor used when rendering events. Only the source key depends on the activity, and the
 * network key is always passed as null.
 */
package com.company.product.hypervisors.aws.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

@Service
public class AwsEventRenderingIntegration extends AbstractEventRenderingIntegration
{
    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid)
    {
        String keyHvType = "aws",
            keySourceObject = "aws.instance",
            keyTargetObject = "aws.instance",
            keyDisk = "aws.volume",
            keySnapshot = "aws.snapshot",
            keyNetwork = null,
            keyHost = "aws.account";

        // A VM recovery reads from an AMI, so its source key changes from the instance to the AMI.
        // Every other activity keeps the instance as both source and target, and sourceVid is not
        // consulted.
        if (EventConstants.ACTIVITY.RECOVER_VM.equals(activity))
        {
            keySourceObject = "aws.ami";
        }

        return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyNetwork,
            keyHost);
    }
}
