/*
 * Defines a job-bound event for a source VM, allowed at ERROR or WARNING severity. Unlike the
 * other job events, its title takes only the VM name, and the job type descriptor name moves into
 * the description. The job id and the VM's vid are attached as well.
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

@EventObject(uuid = "8A9E9EF43E9CDABE013E9CDABE620000", id = "error75", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError75 extends AbstractJobEvent
{

	public EventError75(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor)
	{
		this.setL7Title("notification.error75.title", sourceVm.getName());
		// descriptor.getName(true) is the only description argument, so the job type is shown in
		// the body rather than the title.
		this.setL7Description("notification.error75.text", descriptor.getName(true));
		this.setJobInfo(EventJobInfo.create(job.getId()));
		this.setRelatedVids(InventoryTypeService.toVid(sourceVm));
	}
}
