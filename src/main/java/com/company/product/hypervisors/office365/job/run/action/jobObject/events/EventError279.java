/*
 * Defines the non-transient error279 job event, which may carry warning or error severity and
 * refers one item to product support.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "EDAD080EFB624F3FB6060BEA9FCA71B2",
        id = "error279",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError279 extends AbstractJobEvent {
    // The title holds the item name. The description receives vMap, the item name and the support
    // email that brandingResolver returns when the event is constructed. The job id and the item's
    // vid tie the event to both.
    public EventError279(Job job, Identifiable vm, String vMap, BrandingResolver brandingResolver) {
        setL7Title("notification.error279.title", vm.getName());
        setL7Description("notification.error279.text", vMap, vm.getName(), brandingResolver.getProductSupportEmail());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
