/*
 * Defines the non-transient error267 job event, which may carry warning or error severity and
 * reports an item using the job type descriptor's wording.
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
        uuid = "1B3AB71C70034102BE4DBB4CDC44EFDA",
        id = "error267",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError267 extends AbstractJobEvent {
    // The title gets the item name and the getSourceObject(false) label. The description gets
    // getName(true), the item name and the same label. The event is linked to the job by id and to
    // the item by its vid.
    public EventError267(Job job, Identifiable vm, JobTypeDescriptor jobTypeDescriptor) {
        setL7Title("notification.error267.title", vm.getName(), jobTypeDescriptor.getSourceObject(false));
        setL7Description("notification.error267.text", jobTypeDescriptor.getName(true), vm.getName(), jobTypeDescriptor.getSourceObject(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
