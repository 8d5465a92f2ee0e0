/*
 * Defines a non-transient event for a discovery update whose connection to the vCloud host timed
 * out. The title takes the type name, and the description takes the item's host under the timeout
 * message key. The left parameter is the item id and the right one is the item's inventory type
 * uuid. It shares its title key with the refused and cannot-connect alarms, and the description
 * key tells them apart.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21004",
        id = "vcloud.discovery.cannot.connect.timeout",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class VcloudConnectionTimeoutAlarm extends AbstractEvent
        implements ParameterAware {

    private Long lParam;
    private Long rParam;

    public VcloudConnectionTimeoutAlarm(VcloudDiscoveryItem di, String typeName) {
        setL7Title("vcloud.event.di.update.failed.title", typeName);
        setL7Description("vcloud.event.di.timeout.cannot.connect.text", di.getHost());
        this.lParam = di.getId();
        // The right parameter is resolved per item instance through InventoryTypeService.
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType()
                .getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
