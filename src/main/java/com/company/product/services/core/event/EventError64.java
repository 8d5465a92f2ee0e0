/*
 * Info, error or warning event about an item that relates to a second, already existing item. The
 * title shows the new item's name and type name, and the description shows the type name and the
 * value of InventoryTypeService.toVid for the existing item. The ParameterAware values both
 * describe the new item.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EEF3D922965013D9310D1F20008",
             id = "error64",
             supportedSeverities = {
                 PlatformEventConstants.SEVERITY.INFO,
                 PlatformEventConstants.SEVERITY.ERROR,
                 PlatformEventConstants.SEVERITY.WARNING})
public class EventError64 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Both items must be non-null; existingItem goes only into the description text.
    public EventError64(Identifiable item, String typeName, Identifiable existingItem) {
        setL7Title("notification.error64.title", item.getName(), typeName);
        setL7Description("notification.error64.text", typeName, InventoryTypeService.toVid(existingItem));
        this.lParam = item.getId();
        // The type uuid is taken from item, not from existingItem.
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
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
