/*
 * Builds a job event for a single source VM. The constructor tags the event with the job's id,
 * links the VM by its inventory vid, and fills the title and description from the error145 message
 * keys, with the job type name and VM name as title arguments.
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

@EventObject(uuid = "40287D815BB541F6015BB541F6130000",
             id = "error145",
             isTransient = false,
             supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError145 extends AbstractJobEvent {
    // job, sourceVm and descriptor are each dereferenced, so none may be null. The VM name appears
    // in both the title and the description.
    public EventError145(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error145.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error145.text", sourceVm.getName());
    }
}
