/*
 * Builds the job event for a failure on one source VM. It is titled by the job type name and the
 * VM name, and its description holds only the reason after getReason. The constructor sets the
 * texts first and then the job id and the VM's related vid.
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
 * Persisted event with id error171, restricted to WARNING and ERROR severities.
 */
@EventObject(uuid = "8A8380814F172744014F1746D1FE1237",
    id = "error171",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError171 extends AbstractJobEvent {
    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     * @param descriptor descriptor
     */
    public EventError171(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor descriptor) {
        // getName(true) on the descriptor supplies the first title value, and the VM name the
        // second.
        setL7Title("notification.error171.title", descriptor.getName(true), sourceVm.getName());
        // The reason is the only description value, so the text stored under this key takes a
        // single argument.
        setL7Description("notification.error171.text", getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
