/*
 * Reports that an Office 365 discovery item could not be added, as a persistent event. Unlike the
 * update-failure events, both the title and the description receive the item's name as an
 * argument. The item id and the discovery-item type uuid are handed out through the ParameterAware
 * getters.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "688054953b2E48938260DB14E13SB35D",
        id = "error392",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError392 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    public EventError392(Office365DiscoveryItem di) {
        // Uses the cannot-add title key, and the description on the next line also takes the name.
        setL7Title("office365.event.di.cannot.add.title", di.getName());
        setL7Description("office365.event.di.update.failed.error392.text", di.getName());

        // Captured once, so the event keeps the id the item had when the event was built.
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
