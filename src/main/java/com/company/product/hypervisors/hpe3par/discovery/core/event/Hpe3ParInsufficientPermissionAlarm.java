/*
 * Builds an event for a discovery item whose account lacks permission, all in the constructor.
 * Unlike the cannot-connect alarm, its title takes the item's name rather than its host, and its
 * description key takes no arguments. getLParam returns the item's id, and getRParam returns a
 * type value shared by all instances.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.event;

import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject (
                uuid = "TC905082823F572091325F7KAB1X1006",
                id = "hpe3par.discovery.item.insufficient.permission",
                isTransient = false,
                supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                                       PlatformEventConstants.SEVERITY.ERROR,
                                       PlatformEventConstants.SEVERITY.WARNING}
)
public class Hpe3ParInsufficientPermissionAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is read once at class load and shared by every instance.
    private static Long rParam = Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM.getTypeUuid();

    // di must be non-null, since its name and id are read straight away.
    public Hpe3ParInsufficientPermissionAlarm(Hpe3ParDiscoveryItem di) {
        setL7Title("hpe3par.event.di.update.failed.title", di.getName());
        setL7Description("hpe3par.event.di.update.failed.text6");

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
