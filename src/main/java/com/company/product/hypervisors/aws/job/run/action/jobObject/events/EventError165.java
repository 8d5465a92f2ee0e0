/*
 * Builds the job event for a failure that involves a transporter and a source disk of one source
 * VM. The title names the job type, the VM and the descriptor's source object. The description
 * lists the transporter's vid and name, then the disk, then the reason after getReason. Both the
 * VM and the transporter are linked to the event.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Persisted event with id error165, restricted to WARNING and ERROR severities.
 */
@EventObject(uuid = "8A8380814F172744014F1746D1FE0008",
    id = "error165",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError165 extends AbstractJobEvent {
    public EventError165(Job job, Identifiable sourceVm, Identifiable transporter, String reason, JobTypeDescriptor descriptor) {
        setL7Title("notification.error165.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // Unlike error164, the transporter values come before the disk here. The reason passes
        // only through getReason, with no link fallback.
        setL7Description("notification.error165.text", InventoryTypeService.toVid(transporter), transporter.getName(), descriptor.getSourceDisk(false), getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporter));
    }
}
