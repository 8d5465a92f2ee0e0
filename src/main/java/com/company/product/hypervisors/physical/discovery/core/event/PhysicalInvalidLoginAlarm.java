/*
 * Builds a non-transient event tied to one physical discovery item, using the shared failure title
 * key and its own description key. The constructor stores the item's id, which getLParam returns,
 * and getRParam returns a type uuid held once for the class.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "F8D74F4124D548C7800582202717D8F3",
    id = "physical.discovery.item.invalid.login",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // This is static, so it is read once when the class loads and every instance returns the same
    // value.
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    public PhysicalInvalidLoginAlarm(PhysicalDiscoveryItem discoveryItem) {
        this.setL7Title("physical.event.di.update.failed.title");
        this.setL7Description("physical.event.di.update.failed.text6");
        // A null discoveryItem throws NullPointerException here, after the title and description
        // are already set.
        lParam = discoveryItem.getId();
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
