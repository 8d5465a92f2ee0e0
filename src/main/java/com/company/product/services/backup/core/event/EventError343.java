/*
 * Builds an event about a discovered item rather than a repository. The title and description keys
 * take no arguments. lParam and rParam are both taken from the DiscoveryItem, so the type uuid
 * varies with the item instead of being fixed.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A9E9EEF3D922965013D9310D1F2H012",
        id = "error343",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError343 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    // Unlike the static rParam of the sibling events, this one is a final instance field, because
    // each item can have a different type.
    private final Long rParam;

    public EventError343(DiscoveryItem di) {
        setL7Title("notification.error343.title");
        setL7Description("notification.error343.text");
        lParam = di.getId();
        // InventoryTypeService resolves type information from the instance, and its type's uuid is
        // stored. The chain dereferences each step, so every step must return a non-null value.
        rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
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
