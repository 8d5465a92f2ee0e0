/*
 * Builds a non-transient job event that ties a job run to a source VM and a transporter host, with
 * a localized title and description. The constructor sets everything in one pass. It records the
 * job id and the vids of both objects, then sets the message keys with their arguments.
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
        uuid = "8A8380814F07F854014F08CF9EB2000D",
        id = "error12",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)

public class EventError12 extends AbstractJobEvent {

	// All four arguments are dereferenced directly, so none may be null.
	public EventError12(final Job job, final Identifiable sourceVm, final TransporterHost transporter, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporter));
        setL7Title("notification.error12.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The transporter appears twice in the description: first as its vid, then as its name.
        setL7Description("notification.error12.text", InventoryTypeService.toVid(transporter), transporter.getName());
	}
}
