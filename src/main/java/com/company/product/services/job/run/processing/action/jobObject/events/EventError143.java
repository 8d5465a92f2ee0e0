/*
 * Builds a non-transient job event that links a source VM to a transporter host. The description's
 * only argument is a fixed value.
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
        uuid = "8A8380814F07F854014F097D25C8001C",
        id = "error143",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError143 extends AbstractJobEvent {

	public EventError143(final Job job, final Identifiable sourceVm, final TransporterHost transporter, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The transporter is used only here, to add its vid to the related objects. Neither its
        // name nor anything else from it reaches the text.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporter));
        setL7Title("notification.error143.title", descriptor.getName(true), sourceVm.getName());
        // The description argument is the literal string "3260", not a value from the transporter
        // or the descriptor. Changing it means editing this line.
        setL7Description("notification.error143.text", "3260");
	}
}
