/*
 * Defines a job-bound event for a source VM that accepts four severities: DEBUG, ERROR, INFO and
 * WARNING. Its title carries the VM name and its description carries the job type descriptor name.
 * The constructor then links the job id and the VM's inventory vid.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814B82B1B8014B82BBC56B0003", id = "error92", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class EventError92 extends AbstractJobEvent
{

	// Every argument is dereferenced, so passing a null job, sourceVm or descriptor throws a
	// NullPointerException in this constructor.
	public EventError92(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor)
	{
		this.setL7Title("notification.error92.title", sourceVm.getName());
		this.setL7Description("notification.error92.text", descriptor.getName(true));
		this.setJobInfo(EventJobInfo.create(job.getId()));
		this.setRelatedVids(InventoryTypeService.toVid(sourceVm));
	}
}
