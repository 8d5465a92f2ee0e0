/*
 * Builds a persistent alarm for an Office 365 discovery item whose update failed at login. The
 * alarm uses the common failure title with the item name and a description key without arguments.
 * It identifies the item by its id and gives the discovery-item type uuid through the
 * ParameterAware getters.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "2C948A8268FFFB1201690000ED9A0004",
        id = "office365.discovery.item.invalid.login",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class Office365InvalidLoginAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is read once at class initialization and has the same value for every alarm.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();
    
    // Expects a non-null item, whose name and id are both read here.
    public Office365InvalidLoginAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text5");
        
        // Kept as captured, so the left parameter always names the item id the alarm was built
        // with.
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
