/*
 * Builds a non-transient job event that links a source VM to a second inventory object, di. It
 * picks the description key by whether di is an assigned DiscoveryItem. The title is the same in
 * both cases, and both description keys get the same three arguments.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "4028F38156C658700156C658702C0000",
        id = "error131",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)

public class EventError131 extends AbstractJobEvent {

    public EventError131(final Job job, final Identifiable sourceVm, final Identifiable di, final JobTypeDescriptor descriptor) {
        // The instanceof test short-circuits, so the cast and the MultiTenantUtils call run only
        // for DiscoveryItem instances. Any other di gives false.
        final boolean isAssignDi = di instanceof DiscoveryItem
                && MultiTenantUtils.isAssignedDiscoveryItem((DiscoveryItem) di);

        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);
        // hostType is the display name of the inventory type found for the di instance, so it
        // follows di's runtime type.
        final String hostType = typeInfo.getDisplayName();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(di));
        setL7Title("notification.error131.title", descriptor.getName(true), sourceVm.getName());
        // Both templates receive di's vid, its name and hostType, in that order. A replacement key
        // must accept the same argument layout.
        setL7Description(isAssignDi ? "notification.mt906.text" : "notification.error131.text", InventoryTypeService.toVid(di), di.getName(), hostType);
    }
}
