/*
 * An event for a discovery item update that succeeded, mirroring the failed-update event in its
 * fields and text. It is registered as non-transient with INFO and ERROR severities, and it keeps
 * the item and an isNew flag for listeners.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB110001",
        id = "di.updated",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class DiscoveryItemUpdatedEvent extends AbstractEvent {

    private final DiscoveryItem di;
    private final boolean isNew;

    // The DiscoveryItemEventInfo argument must be non-null because its getters are called right
    // away. The description gets the name, the item type and secondsSpent formatted by
    // RenderingUtils.prettySeconds, in that order. The item is only stored.
    public DiscoveryItemUpdatedEvent(DiscoveryItemEventInfo discoveryItemEventInfo, Integer secondsSpent, DiscoveryItem di, boolean isNew) {
        this.di = di;
        this.isNew = isNew;
        this.setL7Title("event.di.updated.title", discoveryItemEventInfo.getTitle());
        setL7Description("event.di.updated.text", discoveryItemEventInfo.getName(), discoveryItemEventInfo.getItemType(),
                RenderingUtils.prettySeconds(secondsSpent));
    }

    public DiscoveryItem getDi() {
        return di;
    }

    public boolean isNew() {
        return isNew;
    }
}
