/*
 * Builds an event for a discovery item whose storage version is not supported, all in the
 * constructor. The title is filled with the item's name and the description with its device type
 * name. getLParam returns the item's id, and getRParam returns a type value shared by all
 * instances.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.event;

import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject (
                uuid = "TC905082823F572091325F7KAB1X1005",
                id = "hpe3par.discovery.item.version.not.supported",
                isTransient = false,
                supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                                       PlatformEventConstants.SEVERITY.ERROR,
                                       PlatformEventConstants.SEVERITY.WARNING}
)
public class Hpe3ParStorageVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is read once at class load and shared by every instance.
    private static Long rParam = Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM.getTypeUuid();

    // di must be non-null, since its name, device type name and id are read straight away.
    public Hpe3ParStorageVersionNotSupportedAlarm(Hpe3ParDiscoveryItem di) {
        setL7Title("hpe3par.event.di.update.failed.title", di.getName());
        setL7Description("hpe3par.event.di.update.failed.text4", di.getDeviceTypeName());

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
