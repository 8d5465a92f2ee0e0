/*
 * Builds the job event for a problem between a source disk and a transporter, with no reason text.
 * The descriptor's source disk and the transporter's name make up the title. The description
 * repeats the disk and adds the transporter's vid and name. The event is tied to the job and to
 * the transporter only.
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
 * Persisted event with id error167; only WARNING and ERROR severities are supported.
 */
@EventObject(uuid = "8A8380814F172744014F174A6584000A",
    id = "error167",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError167 extends AbstractJobEvent {
    /**
     * @param job job
     * @param transporter transporter
     * @param descriptor descriptor
     */
    public EventError167(Job job, Identifiable transporter, JobTypeDescriptor descriptor) {
        // getSourceDisk(false) is read once for the title and again for the description on the
        // next line.
        setL7Title("notification.error167.title", descriptor.getSourceDisk(false), transporter.getName());
        setL7Description("notification.error167.text", descriptor.getSourceDisk(false), InventoryTypeService.toVid(transporter), transporter.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the transporter is linked here; no VM is passed to this event.
        setRelatedVids(InventoryTypeService.toVid(transporter));
    }
}
