/*
 * Defines an event for a failed discovery update in which a vCenter belonging to the vCloud item
 * could not be connected to. The title and description both show the vCenter's short host name.
 * The parameters identify the vCloud item (its id and inventory type uuid), not the vCenter, so
 * the event is attached to the parent item.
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
        uuid = "8A8380814F07F854014F099D1EA21009",
        id = "vcloud.discovery.vcenter.cannot.connect",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class VcenterCannotConnectAlarm extends AbstractEvent
        implements ParameterAware {

    private Long lParam;
    private Long rParam;

    public VcenterCannotConnectAlarm(VcloudDiscoveryItem di, VirtualCenterDiscoveryItem vcenterDi) {
        // The name is read once so the title and description show the same value.
        String host = vcenterDi.getShortHostName();

        setL7Title("vcloud.event.di.update.failed.vcenter.title", host);
        setL7Description("vcloud.event.di.failed.cannot.connect.text", host);
        // The id and type come from di, the vCloud item; vcenterDi only supplies the host text.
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
