/*
 * Supplies the job type descriptor used when NAS notifications are rendered, passing fixed NAS
 * message keys and the activity to the inherited describe helper; the source vid argument is not
 * read.
 */
package com.company.product.hypervisors.nas.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Notification renderer implementation for NAS renders job type data
 * 
 */
@Service
public class NasEventRenderingIntegration extends AbstractEventRenderingIntegration {

	@Override
	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {

		final String keyHvType = "nas";

		final String keyFileShare = "nas.fileshare";
		final String keyStore = "nas.fileshare";
		final String keyFolder = "nas.folder";

		// The three trailing arguments are left null, so only the four keys above reach the
		// helper.
		return describe(activity, keyHvType, keyFileShare, keyStore, keyFolder, null, null, null);
	}

}
