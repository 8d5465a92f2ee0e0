/*
 * Builds a non-transient job event for a single source VM. Its description needs nothing beyond
 * the job descriptor.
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
        uuid = "8A8380814F0CC378014F0CC378550000",
		id = "error140",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError140 extends AbstractJobEvent {

	public EventError140(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
		setL7Title("notification.error140.title",
                descriptor.getName(true),
				sourceVm.getName());
        // The title uses getName(true) and the description uses getName(false), so one descriptor
        // supplies both forms of the job name. Job, sourceVm and descriptor are dereferenced
        // directly and must not be null.
        setL7Description("notification.error140.text", descriptor.getName(false));
	}
}
