/*
 * Creates a persistent event that records a failed update of an Office 365 discovery item. The
 * event pairs the shared failure title, filled with the item name, with its own description key.
 * It then reports the item id as lParam and the discovery-item type uuid as rParam.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "38F0E0A07A3F11EAAB120822200C8C14",
        id = "error358",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError358 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static field, so every event of this class carries the same type uuid, read once during
    // class initialization.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // Reads the name and id from the item immediately, so the item must be non-null at
    // construction time.
    public EventError358(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text7");

        lParam = di.getId();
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
