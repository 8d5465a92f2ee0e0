/*
 * Info, error or warning event about an item: the title shows the item name, and the description
 * shows the item name and a caller-given type name. Through ParameterAware it exposes the item id
 * and the caller-given type uuid.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "f400c1f09575489099119b47ecc1ef80",
             id = "error260",
             supportedSeverities = {
                 PlatformEventConstants.SEVERITY.INFO,
                 PlatformEventConstants.SEVERITY.ERROR,
                 PlatformEventConstants.SEVERITY.WARNING})
public class EventError260 extends AbstractEvent implements ParameterAware {

    // Both values are set once in the constructor and returned unchanged by the getters.
    private final Long lParam;
    private final Long rParam;

    public EventError260(Identifiable item, Long typeUuid, String typeName) {
        // The item must be non-null, since its name and id are read here.
        setL7Title("notification.error260.title", item.getName());
        setL7Description("notification.error260.description", item.getName(), typeName);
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
