/*
 * Builds a non-transient job event that links a source VM to a host, with a description that names
 * only the host.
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
        uuid = "8A8380814F07F854014F098078A8001D",
        id = "error142",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError142 extends AbstractJobEvent {

	public EventError142(final Job job, final Identifiable sourceVm, final Identifiable host, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Both objects go into the related vids. The host contributes only its name to the
        // description, and the VM only its name to the title. All four arguments are dereferenced,
        // so none may be null.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(host));
        setL7Title("notification.error142.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error142.text", host.getName());
	}
}
