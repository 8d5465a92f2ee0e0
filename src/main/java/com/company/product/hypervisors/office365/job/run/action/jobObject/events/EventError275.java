/*
 * Defines the non-transient error275 job event, which may carry warning or error severity and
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
        uuid = "96448435D7FE48FAA7BCFA1D99F8003F",
        id = "error275",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError275 extends AbstractJobEvent {
    // The description arguments are vMap, the item name and the support email resolved through
    // brandingResolver; unlike error272, there is no fleecing string. The title takes the item's
    // name.
    public EventError275(Job job, Identifiable vm, String vMap, BrandingResolver brandingResolver) {
        setL7Title("notification.error275.title", vm.getName());
        setL7Description("notification.error275.text", vMap, vm.getName(), brandingResolver.getProductSupportEmail());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
