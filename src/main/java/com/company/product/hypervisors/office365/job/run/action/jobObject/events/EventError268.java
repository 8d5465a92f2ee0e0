/*
 * Defines the non-transient error268 job event, which may carry warning or error severity and
 * names one inventory item of a job.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "82B80065DBD04846A4857D5F0BFC5009",
        id = "error268",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError268 extends AbstractJobEvent {
    // The title is filled with the item's name, while the description key gets no arguments. The
    // job id goes into the job info, and the item's vid is the only related vid.
    public EventError268(Job job, Identifiable vm, JobTypeDescriptor jobTypeDescriptor) {
        setL7Title("notification.error268.title", vm.getName());
        setL7Description("notification.error268.text");
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
