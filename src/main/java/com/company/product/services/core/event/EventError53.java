/*
 * Persistent (isTransient false) info, error or warning event about an inventory item. The title
 * shows the type name and then the item name, and the description shows the item name. It exposes
 * the item id and a type uuid that is worked out from the item's inventory type, not passed in.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "54A4AF13A75A4D25875A6D1BBE11E47C",
             id = "error53",
             isTransient = false,
             supportedSeverities = {
                 PlatformEventConstants.SEVERITY.INFO,
                 PlatformEventConstants.SEVERITY.ERROR,
                 PlatformEventConstants.SEVERITY.WARNING})
public class EventError53 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;

    // The item must be non-null and known to InventoryTypeService, since the chain in the last
    // line reads its type info.
    public EventError53(Identifiable item, String typeName) {
        setL7Title("notification.error53.title", typeName, item.getName());
        setL7Description("notification.error53.text", item.getName());
        this.lParam = item.getId();
        // The uuid comes from the item's own type info, so the typeName argument affects only the
        // text.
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
