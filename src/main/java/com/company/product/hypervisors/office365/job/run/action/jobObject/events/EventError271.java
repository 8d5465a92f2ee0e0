/*
 * Defines the non-transient error271 job event, which may carry warning or error severity and
 * concerns one inventory item of a job.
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
        uuid = "0A956D15A9814770A71CBF667684CCDE",
        id = "error271",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError271 extends AbstractJobEvent {
    // Both localization keys receive just the item's name. The event points back to the job
    // through its id and to the item through its vid.
    public EventError271(Job job, Identifiable vm) {
        setL7Title("notification.error271.title", vm.getName());
        setL7Description("notification.error271.text", vm.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
