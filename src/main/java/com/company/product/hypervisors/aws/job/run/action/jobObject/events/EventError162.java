/*
 * Builds the job event for a failure on one source VM. The title names the job type, the VM and
 * the descriptor's source object. The description carries the source disk, the reason after
 * getReason, and the snapshot. All the descriptor values come from one JobTypeDescriptor, and the
 * event is then bound to the job id and the VM's vid.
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
 * Persisted event with id error162; only the WARNING and ERROR severities are allowed.
 */
@EventObject(uuid = "8A8380814F172744014F174148AA0005",
    id = "error162",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError162 extends AbstractJobEvent {
    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     * @param descriptor descriptor
     */
    public EventError162(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor descriptor) {
        // getName is asked with true, while getSourceObject here and the disk and snapshot getters
        // below are asked with false.
        setL7Title("notification.error162.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The reason sits between the two descriptor values, disk first and snapshot last, so the
        // text under this key must use that position order.
        setL7Description("notification.error162.text", descriptor.getSourceDisk(false), getReason(reason), descriptor.getSnapshot(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
