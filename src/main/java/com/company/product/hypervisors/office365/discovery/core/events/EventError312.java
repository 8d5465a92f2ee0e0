/*
 * Builds a persistent event reporting that an update of an Office 365 discovery item failed, with
 * the item's name in the localized title and a fixed description key. The item's id and a shared
 * type uuid come back through the two ParameterAware getters.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Declares the event's id and uuid and allows info, error and warning severity.
 */
@EventObject(uuid = "38F0E0A07A3F11EAAB120822200C9A66",
        id = "error312",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError312 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is read once when the class initializes and every instance reports the same
    // discovery-item type uuid.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // The item must not be null, because its name is read before its id is copied.
    public EventError312(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text1");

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
