/*
 * Info, error or warning event about an item: the title shows the item name and the description
 * shows only the caller-given type name. Through ParameterAware it exposes the item id and the
 * caller-given type uuid.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "948d3c4c72954db186cd9dd4668ab316",
             id = "error262",
             supportedSeverities = {
                 PlatformEventConstants.SEVERITY.INFO,
                 PlatformEventConstants.SEVERITY.ERROR,
                 PlatformEventConstants.SEVERITY.WARNING})
public class EventError262 extends AbstractEvent implements ParameterAware {

    // Fixed at construction and read back through the ParameterAware getters.
    private final Long lParam;
    private final Long rParam;

    // The item must be non-null, since its name and id are dereferenced.
    public EventError262(Identifiable item, Long typeUuid, String typeName) {
        setL7Title("notification.error262.title", item.getName());
        setL7Description("notification.error262.description", typeName);
        this.lParam = item.getId();
        this.rParam = typeUuid;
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
