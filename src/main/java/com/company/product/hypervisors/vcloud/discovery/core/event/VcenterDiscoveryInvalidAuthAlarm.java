/*
 * Defines an event for a failed discovery update in which a vCenter of the vCloud item rejected
 * the credentials. The short host name of the vCenter goes into both the title and description.
 * The left and right parameters are the vCloud item's id and inventory type uuid. This alarm
 * shares its title key with the vCenter connect alarm and differs from it only in the description
 * key and the event registration.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21008",
        id = "vcloud.discovery.vcenter.invalid.auth",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class VcenterDiscoveryInvalidAuthAlarm extends AbstractEvent
        implements ParameterAware {

    private Long lParam;
    private Long rParam;

    public VcenterDiscoveryInvalidAuthAlarm(VcloudDiscoveryItem di, VirtualCenterDiscoveryItem vcenterDi) {
        // The name is read once so both messages show the same vCenter.
        String host = vcenterDi.getShortHostName();

        setL7Title("vcloud.event.di.update.failed.vcenter.title", host);
        setL7Description("vcloud.event.di.failed.invalid.auth.vcenter", host);
        // The parameters point at the vCloud item rather than the failing vCenter.
        this.lParam = di.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType()
                .getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
