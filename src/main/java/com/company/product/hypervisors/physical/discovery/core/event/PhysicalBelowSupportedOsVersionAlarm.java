/*
 * Mirrors PhysicalAboveSupportedOsVersionAlarm: it uses the same update-failed title key and the
 * same confirm-to-proceed description key, both without arguments, so only the event id and uuid
 * tell the two apart. It records the item id as the left parameter and the discovery item type
 * uuid as the right.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm signifying that the discovery item reported an OS version below the supported range.
 *
 */
@EventObject(uuid = "F56A81DB7A4146369F806BC9F5D27A49", id = "physical.discovery.item.version.below.supported", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class PhysicalBelowSupportedOsVersionAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The target type of this event is PhysicalDiscoveryItem
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    public PhysicalBelowSupportedOsVersionAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title");
        setL7Description("physical.event.di.update.confirm.to.proceed.text");
        // A null item throws a NullPointerException at this call.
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
