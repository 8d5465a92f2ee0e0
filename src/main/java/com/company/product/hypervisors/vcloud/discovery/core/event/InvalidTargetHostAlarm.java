/*
 * Defines a non-transient event, registered through @EventObject, for a vCloud discovery item that
 * cannot be added because its target host is invalid. The constructor fills a localized title from
 * the type name and a description from the item's host. It also records the item's id and its
 * inventory type uuid as the left and right parameters that the ParameterAware getters expose.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21010",
        id = "vcloud.discovery.invalid.target.host",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class InvalidTargetHostAlarm extends AbstractEvent
        implements ParameterAware {

    private Long lParam;
    private Long rParam;

    public InvalidTargetHostAlarm(VcloudDiscoveryItem di, String typeName) {
        setL7Title("vcloud.event.di.cannot.add.title", typeName);
        // A null di throws NullPointerException here, before any parameter is set.
        setL7Description("vcloud.event.di.invalid.target.host", di.getHost());
        this.lParam = di.getId();
        // The type uuid comes from InventoryTypeService for this specific item instance, not from
        // a fixed constant.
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
