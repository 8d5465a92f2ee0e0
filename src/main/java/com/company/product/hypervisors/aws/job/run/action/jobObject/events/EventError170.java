/*
 * Builds the job event for a failure on one source VM. The title joins the job type name from the
 * descriptor with the VM name. The description carries the reason after getReason, and the job id
 * and VM vid link the event to its job and object.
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
 * Persisted event with id error170, accepting only WARNING and ERROR severities.
 */
@EventObject(uuid = "8A8380814F172744014F1746D1FE1236",
    id = "error170",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError170 extends AbstractJobEvent {
    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     * @param descriptor descriptor
     */
    public EventError170(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor descriptor) {
        // Values go in the order descriptor name, then VM name, as in the other job-type titles of
        // this package.
        setL7Title("notification.error170.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error170.text", getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source VM's vid is attached as a related object.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
