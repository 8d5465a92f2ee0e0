/*
 * Builds a localized notification titled with an inventory item's name. Through ParameterAware it
 * exposes two numbers: the item's id as the left parameter and its inventory type UUID as the
 * right one. Both are captured once in the constructor and never change afterwards.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "C9ADEFDC761A4C2B9C4503CB53A53feA", id = "misc3", unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventMisc3 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public EventMisc3(final Identifiable item) {
        setL7Title("notification.misc3.title", item.getName());
        setL7Description("notification.misc3.text");
        lParam = item.getId();
        // Resolves the type from the item instance through InventoryTypeService at construction
        // time, so item must already be non-null here.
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
