/*
 * Builds a persistent event, limited to info and warning severity, whose localized title names an
 * item running an unsupported version and whose description names that item and the discovery
 * item. The constructor fixes both parameter values from the discovery item, and the two getters
 * only return them.
 */
package com.company.product.services.alarmTracking.event;

import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm that an item found by the discovery runs a version the product does not support. It is
 * held against the discovery item, so all such alarms of the discovery item can be cleared at
 * once.
 */
@EventObject(uuid = "432BEDFFF4CC4466B0E76944458EA97D",
        id = "error321",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError321 extends AbstractEvent implements ParameterAware {

    // Set from the discovery item's id in the constructor and returned by getLParam.
    private final Long lParam;
    // The type UUID that InventoryTypeService reports for the discovery item's class, returned by
    // getRParam.
    private final Long rParam;

    // The item supplies only its name, used in both texts; both fields are final, so the values
    // never change after creation.
    public EventError321(DiscoveryItem di, UnsupportedVersionTrackingAware item) {
        setL7Title("event.error321.title", item.getName());
        setL7Description("event.error321.text", item.getName(), di.getName());
        lParam = di.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(di).getTypeUuid();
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
