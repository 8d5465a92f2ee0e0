/*
 * Contract for turning a job activity and a source VM id into the message-key descriptor used in
 * event texts.
 */
package com.company.product.services.event.rendering.integration;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Names a hypervisor's job activities and objects in event texts.
 */
public interface EventRenderingIntegration {

    JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid);
}
