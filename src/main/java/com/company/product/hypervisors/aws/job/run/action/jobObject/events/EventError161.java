/*
 * Builds the job event for a failure on one source VM, where the title also names the job type
 * described by the JobTypeDescriptor. The descriptor supplies the first title value and the VM the
 * second. The reason goes through getReason before it reaches the description. The job id and the
 * VM's vid then link the event to its job and object.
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
 * Persisted event with id error161, limited to WARNING and ERROR severities.
 */
@EventObject(uuid = "8A8380814F172744014F173FD4020004",
    id = "error161",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError161 extends AbstractJobEvent {
    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     * @param descriptor descriptor
     */
    public EventError161(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor descriptor) {
        // The values follow the key in the order descriptor name, then VM name; the text stored
        // under this key has to match that order.
        setL7Title("notification.error161.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error161.text", getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source VM is linked, not any object the descriptor names.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
