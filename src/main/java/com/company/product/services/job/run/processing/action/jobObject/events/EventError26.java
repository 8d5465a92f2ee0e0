/*
 * Creates the error26 job event for a source VM with a reason supplied by the caller. The title
 * holds only the VM name. The description pairs the descriptor's host label with the reason, which
 * is passed as given, without a blank check or a getReason step.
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

@EventObject(uuid = "8A8380814F07F854014F09B92A4B002B",
        id = "error26",
        isTransient = false,
        supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError26 extends AbstractJobEvent {
    public EventError26(final Job job, final Identifiable sourceVm, final String reason, final JobTypeDescriptor descriptor) {
        // The messages are set before the job info and related vid here. Every parameter except
        // reason is dereferenced.
        setL7Title("notification.error26.title", sourceVm.getName());
        setL7Description("notification.error26.text", descriptor.getHost(false), reason);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
