/*
 * Raises a persistent alarm when an Office 365 discovery item update fails because no connection
 * could be made. The item name is passed to both the localized title and the description. The
 * item's id and the discovery-item type uuid are what the ParameterAware getters return.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "2C948A8268FFFB120168FFFF80470003",
        id = "office365.discovery.item.cannot.connect",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class Office365CannotConnectAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // One value for all instances, fixed when the class first loads.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();
    
    // Requires a non-null item; its name is read twice and its id once, all during construction.
    public Office365CannotConnectAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text3", di.getName());
        
        // Stored once, so the alarm keeps referring to the item id it was built with.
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
