/*
 * Info, error or warning event about an item. The title shows the item name and type name, and the
 * description shows a reason string passed through getReason. It exposes the item id and the uuid
 * of the item's inventory type; the annotation leaves isTransient at its default.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EEF3D922965013D9760D1F23428",
             id = "error63",
             supportedSeverities = {
                 PlatformEventConstants.SEVERITY.INFO,
                 PlatformEventConstants.SEVERITY.ERROR,
                 PlatformEventConstants.SEVERITY.WARNING})
public class EventError63 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The item must be non-null and known to InventoryTypeService, since its name, id and type
    // info are read here.
    public EventError63(Identifiable item, String itemTypeName, String reason) {
        setL7Title("notification.error63.title", item.getName(), itemTypeName);
        // getReason is not defined in this class, so how the raw reason becomes description text
        // is decided by the supertypes.
        setL7Description("notification.error63.text", getReason(reason));
        this.lParam = item.getId();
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
