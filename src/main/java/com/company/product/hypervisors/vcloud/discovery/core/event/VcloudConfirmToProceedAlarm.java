/*
 * Defines an event that uses the confirm-to-proceed message keys for a vCloud discovery item
 * update. The title combines the item's host with the type name, and the description shows only
 * the type name. The left parameter is the item id. The right parameter is one fixed type uuid
 * shared by every instance.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "f599e909ae754be58fb5c67b26cc99be",
        id = "vcloud.discovery.item.confirm.to.proceed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class VcloudConfirmToProceedAlarm extends AbstractEvent
        implements ParameterAware {

    private Long lParam;
    // This is static, so it is set once when the class loads from the VCLOUD_DISCOVERY_ITEM
    // constant. Every instance reports the same value whatever concrete class di has, unlike the
    // sibling alarms, which ask InventoryTypeService for each item.
    private static Long rParam = VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM.getTypeUuid();

    public VcloudConfirmToProceedAlarm(VcloudDiscoveryItem di, String typeName) {
        String host = di.getHost();
        // The host is the first message argument and the type name the second; the description
        // below takes only the type name.
        setL7Title("vcloud.event.di.update.confirm.to.proceed.title", host, typeName);
        setL7Description("vcloud.event.di.update.confirm.to.proceed.text", typeName);

        this.lParam = di.getId();

    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
