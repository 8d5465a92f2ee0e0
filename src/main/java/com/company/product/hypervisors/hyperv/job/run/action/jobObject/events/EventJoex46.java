/*
 * Defines the persistent joex46 job event, which accepts debug, error, info and warning
 * severities. It ties a localized message about a path to a job and to a source object.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
	uuid = "8A9E9EF43F584962013F584D6D780001",
	id = "joex46",
	isTransient = false,
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.DEBUG,
		PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO,
		PlatformEventConstants.SEVERITY.WARNING}
)
public class EventJoex46 extends AbstractJobEvent
{
	public EventJoex46(Job job, Identifiable sourceObject, String path, JobTypeDescriptor descriptor)
	{
		// The title combines the job type descriptor's name with the source object's name.
		setL7Title("notification.joex46.title", descriptor.getName(true), sourceObject.getName());
		// The text carries the path, the job's vid and the job's name.
		setL7Description("notification.joex46.text", path, InventoryTypeService.toVid(job), job.getName());
		setJobInfo(EventJobInfo.create(job.getId()));
		// The source object's vid is recorded as related, so the event is linked to that object as
		// well as to the job.
		setRelatedVids(InventoryTypeService.toVid(sourceObject));
	}
}
