/*
 * Defines the joex134 job event, which links a job and one source item. It is the simplest event
 * here, needing no job type descriptor.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Marked non-transient, and only WARNING or ERROR severity may be used with it.
 */
@EventObject(uuid = "d9f124fe76c743ac904e7ca3cdaa854a",
	id = "joex134",
	isTransient = false,
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR
	})
public class EventJoex134 extends AbstractJobEvent
{
	// Only the source item's name goes into the title; the description key takes no arguments, and
	// the item's vid is recorded as the related object.
	public EventJoex134(final Job job, final Identifiable sourceItem)
	{
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceItem));
		setL7Title("notification.joex134.title", sourceItem.getName());
		setL7Description("notification.joex134.text");
	}
}
