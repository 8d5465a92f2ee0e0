/*
 * Defines the joex135 job event, which carries an error text for one source item of a job,
 * together with the job type and its target object wording.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Marked non-transient, and only WARNING or ERROR severity may be used with it.
 */
@EventObject(uuid = "1c3dd59f0ae04d49bb85e8f96ad02266",
	id = "joex135",
	isTransient = false,
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR
	})
public class EventJoex135 extends AbstractJobEvent
{
	// The title takes three arguments in order: job type name, source item name and the
	// descriptor's target object text; the caller's error string becomes the only description
	// argument.
	public EventJoex135(final Job job, final Identifiable sourceItem, final String error, final JobTypeDescriptor jobTypeDescriptor)
	{
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceItem));
		setL7Title("notification.joex135.title", jobTypeDescriptor.getName(true), sourceItem.getName(), jobTypeDescriptor.getTargetObject(false));
		setL7Description("notification.joex135.text", error);
	}
}
