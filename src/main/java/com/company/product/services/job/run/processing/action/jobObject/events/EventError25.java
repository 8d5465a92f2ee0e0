/*
 * Raises the error25 job event for a source VM and a cbtTitle string supplied by the caller, which
 * appears in both the title and the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F09A701030027",
        id = "error25",
        isTransient = false,
        supportedSeverities = {SEVERITY.ERROR, SEVERITY.WARNING})
public class EventError25 extends AbstractJobEvent {
    public EventError25(final Job job, final Identifiable sourceVm, final String cbtTitle, final JobTypeDescriptor descriptor) {
        // The messages are set before the job info and related vid. The title takes the VM name
        // and cbtTitle, and the description takes the job type name and cbtTitle.
        setL7Title("notification.error25.title", sourceVm.getName(), cbtTitle);
        setL7Description("notification.error25.text", descriptor.getName(true), cbtTitle);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
