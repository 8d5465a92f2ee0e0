/*
 * Raises a persistent alarm against one discovery item with the shared update-failed title key and
 * the text2 description, neither formatted with arguments. The item id becomes the left parameter
 * and the class-wide discovery item type uuid the right, the same pairing the other discovery-item
 * alarms here use.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm signifying that the discovery item parameters cannot be edited.
 *
 */
@EventObject(uuid = "58A6C809B3814F958405832A87EE0D62", id = "physical.discovery.item.cannot.edit.parameters", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class PhysicalCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // The target type of this event is PhysicalDiscoveryItem
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    public PhysicalCannotEditParametersAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title");
        setL7Description("physical.event.di.update.failed.text2");
        // Dereferences the item, so a null argument fails during construction.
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
