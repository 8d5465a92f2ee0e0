/*
 * Builds a job event tied to a source VM. It links the job and the VM's inventory id, titles the
 * event with the job type name and VM name, and repeats the VM name in the description with the
 * descriptor's snapshot term.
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

@EventObject(uuid = "8A8380814F02783E014F02783EEA0000", id = "error384", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError384 extends AbstractJobEvent {

    public EventError384(Job job, Identifiable sourceVm, JobTypeDescriptor type) {
        // All three arguments are dereferenced without checks, so none may be null.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error384.title", type.getName(true), sourceVm.getName());
        setL7Description("notification.error384.text", sourceVm.getName(), type.getSnapshot(false));
    }
}
