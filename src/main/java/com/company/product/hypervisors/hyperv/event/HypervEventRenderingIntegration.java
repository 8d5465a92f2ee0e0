/*
 * Supplies the Hyper-V set of text keys that the inherited describe uses to build a job type
 * descriptor for an event activity. Source and target objects share the same VM key, while the
 * snapshot and storage keys are Hyper-V specific.
 */
package com.company.product.hypervisors.hyperv.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

@Service
public class HypervEventRenderingIntegration extends AbstractEventRenderingIntegration {

	@Override
	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
		final String keyHvType = "hyperv";
		final String keySourceObject = "common.vm";
		final String keyTargetObject = "common.vm";
		final String keyDisk = "common.virtual_disk";
		final String keySnapshot = "hyperv.snapshot";
		final String keyStorage = "hyperv.storage";
		final String keyHost = "common.host";
		return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyStorage, keyHost);
	}

}
