/*
 * Persistent (isTransient false) info, error or warning event about an inventory item. The title
 * shows the type name and the item name, and the description shows the item name. It exposes the
 * item id and a type uuid that is looked up from the item's inventory type rather than given by
 * the caller.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EEF3D922965013D9760D1F23428",
             id = "error55",
             isTransient = false,
             supportedSeverities = {
                 PlatformEventConstants.SEVERITY.INFO,
                 PlatformEventConstants.SEVERITY.ERROR,
                 PlatformEventConstants.SEVERITY.WARNING})
public class EventError55 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;

    // The item must be non-null and resolvable by InventoryTypeService, because the type lookup
    // chain dereferences its result.
    public EventError55(Identifiable item, String typeName) {
        setL7Title("notification.error55.title", typeName, item.getName());
        setL7Description("notification.error55.text", item.getName());
        this.lParam = item.getId();
        // typeName is used only in the title; the uuid always comes from the item's type info.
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
