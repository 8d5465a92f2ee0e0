/*
 * Raises a persistent alarm against one discovery item. Unlike the update-failed alarms, its title
 * key takes the item's host, so the title differs from host to host while the description text is
 * fixed.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm signifying that no agent was detected on the discovery item host.
 *
 */
@EventObject(uuid = "C9ADEFDC421A3G2B9C3736CB53A6877A", id = "physical.discovery.item.agent.not.detected", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class PhysicalAgentNotDetectedAlarm extends AbstractEvent implements ParameterAware {

    // Boxed id of the item, returned as the left parameter; the right parameter is the class-wide
    // discovery item type uuid.
    private Long lParam;
    // The target type of this event is PhysicalDiscoveryItem
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    public PhysicalAgentNotDetectedAlarm(PhysicalDiscoveryItem di) {
        // The host is read from the item at construction; a later change to the item's host does
        // not change an alarm already built.
        setL7Title("physical.event.di.agent.not.detected.title", di.getHost());
        setL7Description("physical.event.di.agent.not.detected.text");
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
