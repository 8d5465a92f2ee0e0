/*
 * Builds the job event for a failed named activity on one source VM. The activity name appears in
 * both the title and the description; the VM name goes in the title and the reason in the
 * description. The job id and the VM's vid are attached last.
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
 * Persisted event with id pvma2, limited to WARNING and ERROR severities.
 */
@EventObject(uuid = "C5C86966120747B4AAEAC93F20B082C2",
    id = "pvma2",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventErrorPvma2 extends AbstractJobEvent {

    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     * @param activityName activity
     */
    public EventErrorPvma2(Job job, Identifiable sourceVm, String reason, String activityName) {
        // activityName precedes the VM name in the title and precedes the reason in the
        // description on the next line.
        setL7Title("notification.error.pvma2.title", activityName, sourceVm.getName());
        // The reason is passed unchanged here, not through getReason as in the error events.
        setL7Description("notification.error.pvma2.text", activityName, reason);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
