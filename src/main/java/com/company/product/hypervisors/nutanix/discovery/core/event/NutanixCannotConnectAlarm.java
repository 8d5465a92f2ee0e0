/*
 * Builds an alarm, declared with isTransient = false, for one discovery item: a fixed title key, a
 * description key filled with the item's host, the item's id as left parameter and the
 * discovery-item type UUID as right parameter.
 */
package com.company.product.hypervisors.nutanix.discovery.core.event;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "40287D8164B2C4100164B32E4D330006", id = "nutanix.discovery.item.cannot.connect", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class NutanixCannotConnectAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    // The item must be non-null, because both its host and its id are read here.
    public NutanixCannotConnectAlarm(NutanixDiscoveryItem di) {
        setL7Title("nutanix.event.di.update.failed.title");
        setL7Description("nutanix.event.di.update.failed.text3", di.getHost());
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
