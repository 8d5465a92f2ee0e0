/*
 * Builds a persistent job event, registered under id fsi2, that records a file indexing error for
 * one VM. It links the event to the job by ID and relates it to the VM's VID. It then fills
 * localized title and description keys with the VM name, the descriptor's source object and the
 * caller's reason text.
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

@EventObject(uuid = "E62B57fB526742489E62CB26A025BFC1", id = "fsi2", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventErrorFileIndexing2 extends AbstractJobEvent {

	public EventErrorFileIndexing2(Job job, Identifiable vm, JobTypeDescriptor descriptor, String reason) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(vm));
		// The title and description take the same VM name and source-object arguments, and only
		// the description adds the reason.
		setL7Title("notification.error.fsi2.title", vm.getName(), descriptor.getSourceObject(false));
		setL7Description("notification.error.fsi2.text", vm.getName(), descriptor.getSourceObject(false), reason);
	}

}
