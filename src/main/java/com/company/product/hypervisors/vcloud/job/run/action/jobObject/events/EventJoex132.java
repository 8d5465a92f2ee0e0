/*
 * Defines the joex132 job event, which links one job and one source item and carries a localized
 * title and description. The constructor fills in all of its content from its arguments.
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
@EventObject(
	uuid = "290410cf34344217b7fc5b6e8a4235ca",
	id = "joex132",
	isTransient = false,
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR
	})
public class EventJoex132 extends AbstractJobEvent
{
	// The VM name comes from its own parameter, not from sourceItem; the title takes it first and
	// then the job type name, and the description key takes no arguments.
	public EventJoex132(final Job job, final Identifiable sourceItem, final String vmname, final JobTypeDescriptor jobTypeDescriptor)
	{
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceItem));
		setL7Title("notification.joex132.title", vmname, jobTypeDescriptor.getName(true));
		setL7Description("notification.joex132.text");
	}
}
