/*
 * Builds a non-transient job event that links a job run to a source VM and a transporter host. It
 * takes the same arguments and message layout as EventError12, but uses the error13 id and keys.
 * The constructor records the job id and the vids of both objects, then sets the title and
 * description.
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "8A8380814F07F854014F08CFB2DC000E",
        id = "error13",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)

public class EventError13 extends AbstractJobEvent {

	// Every argument is dereferenced directly, so none may be null.
	public EventError13(final Job job, final Identifiable sourceVm, final TransporterHost transporter, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporter));
        // The title takes three arguments in this order: the job name from getName(true), the VM
        // name, and getSourceObject(false).
        setL7Title("notification.error13.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.error13.text", InventoryTypeService.toVid(transporter), transporter.getName());
	}
}
