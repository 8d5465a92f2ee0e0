/*
 * Builds a non-transient job event for a source VM. Its description combines the job's host, taken
 * from the descriptor, with a reason supplied by the caller.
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

@EventObject(
        uuid = "8A838081502454E101502454E1190000",
        id = "error139",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError139 extends AbstractJobEvent {

	public EventError139(final Job job, final Identifiable sourceVm, final String reason, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error139.title", descriptor.getName(true), sourceVm.getName());
        // The reason passes through the inherited getReason before it reaches the template. The
        // host comes from descriptor.getHost(false), not from any argument, and only the VM is
        // recorded as related.
        setL7Description("notification.error139.text", descriptor.getHost(false), getReason(reason));
	}
}
