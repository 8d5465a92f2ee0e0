/*
 * Builds a persistent event about one discovery item, with localized title and description keys
 * both formatted with the item's name. Through ParameterAware it exposes the item id as the left
 * parameter and the discovery item type uuid as the right.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event for discovery item update errors.
 *
 */
@EventObject(uuid = "F56A95DB7A4146369F806BC9F5D27A49", id = "error326", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO,
    PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError326 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The target type of this event is PhysicalDiscoveryItem
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    public EventError326(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.error326.title", di.getName());
        setL7Description("physical.event.di.update.error326.text", di.getName());
        // Only the id is kept, not the item, so the event holds no reference to the entity after
        // construction.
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
