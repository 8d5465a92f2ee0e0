/*
 * Builds a non-transient job event for a source VM whose description carries a caller-supplied
 * cbtTitle string. Its annotation is the only one in this set that sets unique to true, and it
 * lists only the WARNING and ERROR severities.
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
        uuid = "8A8380814F07F854014F099B8C6F0022",
        id = "error125",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError125 extends AbstractJobEvent {
	// Here the title and description are set before the job info and related vids. Job, sourceVm
	// and descriptor are dereferenced directly, so none may be null. The cbtTitle value is passed
	// into the description as it is.
	public EventError125(final Job job, final Identifiable sourceVm, final String cbtTitle, final JobTypeDescriptor descriptor) {
        setL7Title("notification.error125.title",
                descriptor.getName(true),
                sourceVm.getName());

        setL7Description("notification.error125.text", cbtTitle);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
	}
}
