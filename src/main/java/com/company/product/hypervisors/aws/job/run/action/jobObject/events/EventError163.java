/*
 * Builds the job event for a failure that involves a source disk of one source VM. The title names
 * the job type, the VM and the descriptor's source object. The description pairs the source disk
 * with the reason after getReason. The job id and the VM's vid are attached last, so the event
 * ties back to both.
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
 * Persisted event with id error163, restricted to WARNING and ERROR severities.
 */
@EventObject(uuid = "8A8380814F172744014F1742722A0006",
    id = "error163",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError163 extends AbstractJobEvent {
    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     * @param descriptor descriptor
     */
    public EventError163(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor descriptor) {
        setL7Title("notification.error163.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // Same as error162's description but without a snapshot value: only the disk and the
        // reason are passed, in that order.
        setL7Description("notification.error163.text", descriptor.getSourceDisk(false), getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
