/*
 * Builds the job event for a failure on one source VM that involves the job's target object. The
 * title names the job type and the VM. The description gives the descriptor's target object and
 * the reason after getReason. The event is then bound to the job id and the VM's vid.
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
 * Persisted event with id error168, accepting WARNING and ERROR only.
 */
@EventObject(uuid = "8A8380814F172744014F1746D1FE1234",
    id = "error168",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError168 extends AbstractJobEvent {
    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     * @param descriptor descriptor
     */
    public EventError168(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor descriptor) {
        setL7Title("notification.error168.title", descriptor.getName(true), sourceVm.getName());
        // getTargetObject is asked with true, unlike the source getters, which this package calls
        // with false.
        setL7Description("notification.error168.text", descriptor.getTargetObject(true), getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
