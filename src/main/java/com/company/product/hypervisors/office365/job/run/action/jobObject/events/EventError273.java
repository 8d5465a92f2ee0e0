/*
 * Defines the non-transient error273 job event, which may carry warning or error severity and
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
        uuid = "BC2FFC4C72804CB19AB4057A610653F9",
        id = "error273",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError273 extends AbstractJobEvent {
    // The title key is used without arguments, so the item's name appears only in the description.
    // Job info and the related vid come from the job id and the item.
    public EventError273(Job job, Identifiable vm) {
        setL7Title("notification.error273.title");
        setL7Description("notification.error273.text", vm.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
