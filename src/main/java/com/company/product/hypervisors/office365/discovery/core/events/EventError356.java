/*
 * Raises a persistent event for a failed Office 365 discovery item update. The item's name goes
 * into the localized title, while the description key names this specific failure. The item id and
 * the common discovery-item type uuid are exposed as the left and right parameters.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "38F0E0A07A3F11EAAB120822200C8C13",
        id = "error356",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError356 extends AbstractEvent implements ParameterAware {

    // Fixed at construction from the item's id, so later changes to the item do not reach the
    // event.
    private Long lParam;
    // Shared by all instances and set once at class load from the discovery-item type constant.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // A null item fails here with a NullPointerException on getName.
    public EventError356(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text6");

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
