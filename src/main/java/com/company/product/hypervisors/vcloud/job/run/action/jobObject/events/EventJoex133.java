/*
 * Defines the joex133 job event, tied to one job and one source item, whose title and description
 * are built from the job type descriptor and the item's name.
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
@EventObject(uuid = "d2d7a74b5eeb4530-830e6cd17d47c270",
	id = "joex133",
	isTransient = false,
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR
	})
public class EventJoex133 extends AbstractJobEvent
{
	// The title receives the job type name followed by the source item's name, and the description
	// receives the job type name again; sourceItem also supplies the related vid.
	public EventJoex133(final Job job, final Identifiable sourceItem, final JobTypeDescriptor jobTypeDescriptor)
	{
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceItem));
		setL7Title("notification.joex133.title", jobTypeDescriptor.getName(true), sourceItem.getName());
		setL7Description("notification.joex133.text", jobTypeDescriptor.getName(true));
	}
}
