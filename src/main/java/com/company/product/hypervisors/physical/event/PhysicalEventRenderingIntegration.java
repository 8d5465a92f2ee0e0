/*
 * Builds the job-type descriptor used to render events for physical machines by handing a fixed
 * set of key prefixes to the shared describe overload of the base class.
 */
package com.company.product.hypervisors.physical.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

@Service
public class PhysicalEventRenderingIntegration extends AbstractEventRenderingIntegration {
    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        String keyHvType = "physical";
        String keySourceObject = "physical.pm";
        String keyTargetObject = "physical.pm";
        String keyDisk = "physical.disk";
        String keySnapshot = "physical.snapshot";
        String keyStorage = "vmware.storage";
        // Source and target object keys are both physical.pm, so the descriptor gives source and
        // target the same object kind; the last argument is passed as null.
        return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyStorage, null);
    }
}
