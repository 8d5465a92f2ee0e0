/*
 * Defines the non-transient error213 job event, which may carry warning or error severity and
 * names a single inventory item.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "7f63A240E6B64549B641DCF3179B5C60",
        id = "error213",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError213 extends AbstractJobEvent {
    // Only the title takes an argument, the item's name; the description key is used with no
    // arguments. The event is linked to the job by id and to the item by vid.
    public EventError213(Job job, Identifiable vm) {
        setL7Title("notification.error213.title", vm.getName());
        setL7Description("notification.error213.text");
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
