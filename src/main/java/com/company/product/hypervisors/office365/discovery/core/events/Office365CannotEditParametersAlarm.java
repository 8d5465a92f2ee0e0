/*
 * Produces a persistent alarm for an Office 365 discovery item whose parameters could not be
 * edited during an update. The title is filled with the item name, and the description uses a key
 * with no arguments. Through ParameterAware, the alarm exposes the item id and the discovery-item
 * type uuid.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "2C948A8268FFFB120168FFFDB57E0001",
        id = "office365.discovery.item.cannot.edit.parameters",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class Office365CannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static and initialized once, so every alarm of this class returns the same discovery-item
    // type uuid.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // The item must be non-null at this point, since getName is called on it before the id is
    // copied.
    public Office365CannotEditParametersAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text2");
        
        // Fixed here, so the alarm keeps the id even if the item object changes later.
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
