/*
 * Raises a persistent alarm against one discovery item, with a text5 description formatted from a
 * share path the caller passes rather than one taken from the item. The item supplies only its id,
 * which becomes the left parameter.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm signifying that the network share at the given path is unreachable.
 *
 */
@EventObject(uuid = "8F5BD8C5F8F74094A789A33433900B92", id = "physical.discovery.item.cannot.connect.to.network.share", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class PhysicalCannotConnectToNetworkShareAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The target type of this event is PhysicalDiscoveryItem
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    // sharePath is not stored; it is used only to build the description, so callers must supply it
    // here and cannot add it later.
    public PhysicalCannotConnectToNetworkShareAlarm(PhysicalDiscoveryItem di, String sharePath) {
        setL7Title("physical.event.di.update.failed.title");
        setL7Description("physical.event.di.update.failed.text5", sharePath);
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
