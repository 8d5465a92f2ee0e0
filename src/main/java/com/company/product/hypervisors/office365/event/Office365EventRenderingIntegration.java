/*
 * Builds the job-type descriptor for Office 365 activity events by picking message-key strings
 * from the kind of inventory item the source VID names, then passing them to the inherited
 * describe overload.
 */
package com.company.product.hypervisors.office365.event;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import org.springframework.stereotype.Service;

@Service
public class Office365EventRenderingIntegration extends AbstractEventRenderingIntegration {

	@Override
	public JobTypeDescriptor describe (final EventConstants.ACTIVITY activity, final String sourceVid) {
		// These defaults stand when sourceVid is null: generic item keys for source and target,
		// plus a disk key that no branch below changes.
		String keyHvType = "office365";
		String keySourceObject = "office365.item";
		String keyTargetObject = "office365.item";
		String keyDisk = "office365.sp.sub";

		// A non-null VID is checked as mailbox, drive, site, then team; the first match sets
		// source and target to the same key, and any other VID throws
		// FeatureNotSupportedException.
		if (sourceVid != null) {
			if (InventoryTypeService.isMailbox(sourceVid)) {
				keySourceObject = "office365.mb";
				keyTargetObject = "office365.mb";
			} else if (InventoryTypeService.isDrive(sourceVid)) {
				keySourceObject = "office365.od";
				keyTargetObject = "office365.od";
			} else if (InventoryTypeService.isSite(sourceVid)) {
				keySourceObject = "office365.sp";
				keyTargetObject = "office365.sp";
			} else if (InventoryTypeService.isTeam(sourceVid)) {
				keySourceObject = "office365.tm";
				keyTargetObject = "office365.tm";
			} else {
				throw new FeatureNotSupportedException("Unsupported source VID: " + sourceVid);
			}
		}

		return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, null, null, null);
	}

}
