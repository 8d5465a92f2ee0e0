/*
 * Defines the non-transient error269 job event, which may carry warning or error severity and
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
        uuid = "4C2E7224B31F403891C79FAEEFCF4ED3",
        id = "error269",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError269 extends AbstractJobEvent {
    // The item's name is the sole argument of both the title and the description keys. The job is
    // referenced by id, and the item by the vid InventoryTypeService derives from it.
    public EventError269(Job job, Identifiable vm) {
        setL7Title("notification.error269.title", vm.getName());
        setL7Description("notification.error269.text", vm.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
