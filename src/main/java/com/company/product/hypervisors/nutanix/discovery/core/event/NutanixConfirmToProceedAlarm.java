/*
 * Builds an alarm, declared with isTransient = false, for one discovery item from the
 * confirm-to-proceed keys; the item's host fills the title, the description key takes no argument,
 * and the item's id and the discovery-item type UUID become the left and right parameters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.event;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "40287D8164B2C4100164B32A16DD0003", id = "nutanix.discovery.item.confirm.to.proceed", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class NutanixConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    // Unlike the failure alarms, the host goes into the title rather than the description; the
    // item must be non-null since host and id are both read.
    public NutanixConfirmToProceedAlarm(NutanixDiscoveryItem di) {
        setL7Title("nutanix.event.di.update.confirm.to.proceed.title", di.getHost());
        setL7Description("nutanix.event.di.update.confirm.to.proceed.text");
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
