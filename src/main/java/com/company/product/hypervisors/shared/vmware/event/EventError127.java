/*
 * Defines a job-bound event raised for a source VM and allowed only at WARNING or ERROR severity.
 * The constructor builds the title from the job type descriptor name and the VM name, attaches the
 * job id through EventJobInfo, and relates the event to the VM's inventory vid.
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

@EventObject(uuid = "8A8380814F07F854014F099C37BC0023", id = "error127", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventError127 extends AbstractJobEvent
{
	// job, sourceVm and descriptor are each dereferenced, so a null for any of them throws a
	// NullPointerException before the event is built.
	public EventError127(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor)
	{
		this.setL7Title("notification.error127.title", descriptor.getName(true), sourceVm.getName());
		this.setL7Description("notification.error127.text");
		this.setJobInfo(EventJobInfo.create(job.getId()));
		this.setRelatedVids(InventoryTypeService.toVid(sourceVm));
	}
}
