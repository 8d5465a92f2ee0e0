/*
 * Info, error or warning event about an item: the title shows the item name and the description
 * takes no arguments. Through ParameterAware it exposes the item id and a caller-given type uuid;
 * unlike the other events here, it takes no type name.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "0368c85021f2416b9437d3c8e286f19a",
             id = "error261",
             supportedSeverities = {
                 PlatformEventConstants.SEVERITY.INFO,
                 PlatformEventConstants.SEVERITY.ERROR,
                 PlatformEventConstants.SEVERITY.WARNING})
public class EventError261 extends AbstractEvent implements ParameterAware {

    // Set once in the constructor; the getters only return them.
    private final Long lParam;
    private final Long rParam;

    // The item must be non-null, because its name and id are read directly.
    public EventError261(Identifiable item, Long typeUuid) {
        setL7Title("notification.error261.title", item.getName());
        setL7Description("notification.error261.description");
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
