/*
 * Builds the error177 job event for a single source VM, filling the job info, one related vid, and
 * the error177 title and description keys. Its arguments match error17 exactly, so the two events
 * differ only in uuid, id and message keys.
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

@EventObject(uuid = "8A8380814F07F854014F07F854E10001",
             id = "error177",
             isTransient = false,
             supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError177 extends AbstractJobEvent {
    // sourceVm and descriptor are each used several times and must be non-null. descriptor
    // supplies five of the seven message arguments.
    public EventError177(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error177.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.error177.text", descriptor.getProcess(false), sourceVm.getName(), descriptor.getSourceObject(false),
                descriptor.getSourceDisk(false));
    }
}
