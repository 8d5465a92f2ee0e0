/*
 * Event raised for any Identifiable item together with a transporter host; the description names
 * the item, the host's vid and the host's name. Unlike the discovery-item alarms, the right
 * parameter is not fixed but resolved per instance from the item's runtime type through
 * InventoryTypeService.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D9310D1F20128", id = "error386", supportedSeverities = { PlatformEventConstants.SEVERITY.INFO,
    PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError386 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Both arguments are dereferenced at once, so a null item or host throws here.
    public EventError386(Identifiable item, TransporterHost transporterHost) {

        setL7Title("notification.error386.title", item.getName());
        setL7Description("notification.error386.text", item.getName(), InventoryTypeService.toVid(transporterHost),
                transporterHost.getName());
        lParam = item.getId();
        // An item whose runtime type maps to some inventory type gets that type's uuid, so one
        // event class serves several kinds of item.
        rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

}
