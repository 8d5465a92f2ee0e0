/*
 * Builds the job event raised when a step fails for one source VM. The constructor fills, in
 * order, a localized title carrying the VM name, a description carrying the reason after
 * getReason, the owning job's id, and the VM's inventory reference.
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
 * Declared under id error160 as a persisted (non-transient) event that accepts only the WARNING
 * and ERROR severities.
 */
@EventObject(uuid = "8A8380814F172744014F173AA9720003",
    id = "error160",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError160 extends AbstractJobEvent {

    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     */
    public EventError160(Job job, Identifiable sourceVm, String reason) {
        // A null sourceVm throws a NullPointerException here, before any event field is filled.
        setL7Title("notification.error160.title", sourceVm.getName());
        setL7Description("notification.error160.text", getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        // InventoryTypeService.toVid turns the VM into the reference that ties this event to that
        // inventory object.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
