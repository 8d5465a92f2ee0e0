/*
 * Non-transient event raised for one discovery item when it lacks permissions. It uses the shared
 * failure title key with the item's name and its own description key. lParam is the item's id,
 * taken at construction. rParam is the WASABI_DISCOVERY_ITEM type uuid. Both parameters are
 * exposed through ParameterAware. The constructor reads the name and id immediately, so the item
 * must not be null.
 */
package com.company.product.hypervisors.wasabi.discovery.core.event;

import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "8A9E9EEF3D922965013D93053FWW0704",
    id = "wasabi.discovery.item.insufficient.permissions",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class WasabiInsufficientPermissionsAlarm extends AbstractEvent implements ParameterAware {
    // Set once when the class loads and identical for every alarm of this class.
    private static Long rParam = WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM.getTypeUuid();

    private Long                 lParam;

    public WasabiInsufficientPermissionsAlarm(WasabiDiscoveryItem di) {
        setL7Title("wasabi.event.di.update.failed.title", di.getName());
        setL7Description("wasabi.event.di.update.failed.insufficient.permissions");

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
