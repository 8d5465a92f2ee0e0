/*
 * Raises a persistent alarm against one discovery item. The title uses the shared update-failed
 * key, and the text3 description is formatted with the item's host, so the message names that
 * host.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm signifying that the discovery item host is not reachable.
 *
 */
@EventObject(uuid = "66C0206A463D43C48F42DC58874AFE00", id = "physical.discovery.item.cannot.connect", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class PhysicalCannotConnectAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The target type of this event is PhysicalDiscoveryItem
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    public PhysicalCannotConnectAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title");
        setL7Description("physical.event.di.update.failed.text3", di.getHost());
        // Only the id is kept after construction; the host goes into the description and is not
        // stored separately.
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
