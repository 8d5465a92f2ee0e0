/*
 * Defines the joex136 job event, which names both a source item and a target item of a job, while
 * only the source is attached as the related object.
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
@EventObject(uuid = "daf570934f164d2a84403ab99d59fb91",
	id = "joex136",
	isTransient = false,
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR
	})
public class EventJoex136 extends AbstractJobEvent
{
	// The title uses the job type name and the source item's name; the target item appears only in
	// the description, by name, and is not added to the related vids.
	public EventJoex136(final Job job, final Identifiable sourceItem, final Identifiable targetItem, final JobTypeDescriptor jobTypeDescriptor)
	{
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceItem));
		setL7Title("notification.joex136.title", jobTypeDescriptor.getName(true), sourceItem.getName());
		setL7Description("notification.joex136.text", targetItem.getName());
	}
}
