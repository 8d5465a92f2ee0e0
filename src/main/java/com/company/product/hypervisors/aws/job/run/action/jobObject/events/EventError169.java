/*
 * Builds the job event for a failure on one source VM, titled with the job type name and the VM
 * name. Its description holds only the reason, passed through getReason. The job id and the VM's
 * vid are set last, in that order, after both texts.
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
 * Persisted event with id error169; severities are limited to WARNING and ERROR.
 */
@EventObject(uuid = "8A8380814F172744014F1746D1FE1235",
    id = "error169",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError169 extends AbstractJobEvent {
    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param reason reason
     * @param descriptor descriptor
     */
    public EventError169(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor descriptor) {
        // A null descriptor or sourceVm throws a NullPointerException here, before any field is
        // set.
        setL7Title("notification.error169.title", descriptor.getName(true), sourceVm.getName());
        // The description has one value, the processed reason; the VM and job type appear only in
        // the title.
        setL7Description("notification.error169.text", getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
