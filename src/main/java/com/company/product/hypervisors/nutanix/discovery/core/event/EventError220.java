/*
 * Builds a notification event for one discovery item, with title and description both given the
 * cluster name as argument; the item's id becomes the left parameter and the discovery-item type
 * UUID the right one. Unlike the alarm classes, its annotation sets unique = true and no
 * isTransient value.
 */
package com.company.product.hypervisors.nutanix.discovery.core.event;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A8380814F07F681484F084EB1E80022", id = "error220", unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError220 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static and read once when the class loads, so every instance reports the same type value.
    private static Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    public EventError220(NutanixDiscoveryItem di, String clusterName) {
        setL7Title("notification.error220.title", clusterName);
        setL7Description("notification.error220.text", clusterName);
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
