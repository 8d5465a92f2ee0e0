/*
 * Builds the job event for a failure on one source VM, with no job-type descriptor. The VM name
 * goes into the title and the reason, after getReason, into the description. The job id and the
 * VM's vid are then attached.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Declared as a persisted event with id error172, accepting WARNING and ERROR only.
 */
@EventObject(uuid = "8A8380814F172744114F173AA9720003",
    id = "error172",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError172 extends AbstractJobEvent {

    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     */
    public EventError172(Job job, Identifiable sourceVm, String reason) {
        // The title gets just the VM name, as in error160.
        setL7Title("notification.error172.title", sourceVm.getName());
        setL7Description("notification.error172.text", getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source VM is linked to the event.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
