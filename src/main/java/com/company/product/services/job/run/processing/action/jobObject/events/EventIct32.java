/*
 * Builds the ict32 job event about a source VM and the name of its replica VM. It relates the
 * source VM's VID to the job and fills the title and description from the descriptor's names.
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

@EventObject(uuid = "8A8380814F07F854014F087971EE000B", id = "ict32", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventIct32 extends AbstractJobEvent {

	public EventIct32(Job job, Identifiable sourceVm, String replicaVmName, JobTypeDescriptor descriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceVm));
		// The descriptor name is read with true for the title and with false for the description.
		// The replica name appears only in the description.
		setL7Title("notification.ict32.title", descriptor.getName(true), sourceVm.getName());
		setL7Description("notification.ict32.text", replicaVmName, descriptor.getName(false));
	}

}
