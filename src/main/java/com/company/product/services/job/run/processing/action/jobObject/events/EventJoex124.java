/*
 * Builds the joex124 job event for a source VM paired with a version string. The job ID and VM VID
 * are attached and the title names only the VM. The description combines the descriptor name, the
 * given version and the VM name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F015F48BF0008", id = "joex124", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex124 extends AbstractJobEvent {

	public EventJoex124(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor, String version) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceVm));
		setL7Title("notification.joex124.title", sourceVm.getName());
		// version is passed through as given, with no checking or formatting here.
		setL7Description("notification.joex124.text", descriptor.getName(true), version, sourceVm.getName());
	}

}
