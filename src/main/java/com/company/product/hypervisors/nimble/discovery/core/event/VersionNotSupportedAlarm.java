/*
 * Defines an alarm event raised for a discovery item whose version is not supported. The
 * constructor fills the localized title with the item's name and the description with its device
 * type name, and records the item's id. The parameter pair handed to the event framework is that
 * id on the left and the discovery-item type uuid on the right.
 */
package com.company.product.hypervisors.nimble.discovery.core.event;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "b7ea74e67f3a11eca8a30242ac120002",
    id = "hpe.nimble.discovery.item.version.not.supported",
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
            PlatformEventConstants.SEVERITY.WARNING}
)
public class VersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {
    // Same for every instance: the type uuid of discovery items, returned as the right-hand
    // parameter.
    private static final Long rParam = HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeUuid();
    
    private final Long lParam;
    
    // discoveryItem must not be null, since its name, device type name and id are all read here.
    public VersionNotSupportedAlarm(HpeNimbleDiscoveryItem discoveryItem) {
        super();
        setL7Title("hpe.nimble.alarm.discovery.item.version.not.supported.title", discoveryItem.getName());
        setL7Description("hpe.nimble.alarm.discovery.item.version.not.supported.content", discoveryItem.getDeviceTypeName());
        this.lParam = discoveryItem.getId();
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
