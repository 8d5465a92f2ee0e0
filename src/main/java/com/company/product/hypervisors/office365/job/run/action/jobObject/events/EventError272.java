/*
 * Defines the non-transient error272 job event, which may carry warning or error severity and
 * points the reader to product support for one item.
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
        uuid = "E030DE7F24864AA0A1C52700F2BB7C83",
        id = "error272",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError272 extends AbstractJobEvent {
    // The description takes vMap, the item name, the support email and fleecingInfoString, in that
    // order. The support email is read from brandingResolver when the event is built, so the text
    // holds whatever the resolver returns at that moment.
    public EventError272(Job job, Identifiable vm, String vMap, String fleecingInfoString, BrandingResolver brandingResolver) {
        setL7Title("notification.error272.title", vm.getName());
        setL7Description("notification.error272.text", vMap, vm.getName(), brandingResolver.getProductSupportEmail(), fleecingInfoString);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
