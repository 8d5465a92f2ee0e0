/*
 * Builds a job event about a source physical machine for a given job type: the localized title
 * takes the descriptor's name and the source name, the description has no arguments, and the event
 * is linked to the job id and the source's inventory vid.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "0B088E492BEFFD2CA3FA55DF8DF7BF80", id = "error254", isTransient = false, 
		supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventError254 extends AbstractJobEvent {
    public EventError254(Job job, Identifiable sourcePm, JobTypeDescriptor descriptor) {
        // The descriptor's name fills the first title argument and the source name the second.
        setL7Title("notification.error254.title", descriptor.getName(true), sourcePm.getName());
        setL7Description("notification.error254.text");
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourcePm));
    }
}
