/*
 * An event for a failed discovery item update, registered as non-transient with INFO and ERROR
 * severities. It stores the item and an isNew flag for listeners to read. It builds its localized
 * text from a DiscoveryItemEventInfo: the title goes into the title, and the name, the item type
 * and the time spent go into the description.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "67E03EF0F06D11EC8EA00242AC120002",
        id = "di.update.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class DiscoveryItemUpdateFailedEvent extends AbstractEvent {

    private final DiscoveryItem di;
    private final boolean isNew;

    // discoveryItemEventInfo must not be null, because its getters are called at once. di is only
    // stored, not read, so it can be null here. secondsSpent is formatted by
    // RenderingUtils.prettySeconds before it reaches the description.
    public DiscoveryItemUpdateFailedEvent(DiscoveryItemEventInfo discoveryItemEventInfo, Integer secondsSpent, DiscoveryItem di, boolean isNew) {
        this.di = di;
        this.isNew = isNew;
        this.setL7Title("event.di.update.failed.title", discoveryItemEventInfo.getTitle());
        setL7Description("event.di.update.failed.text", discoveryItemEventInfo.getName(), discoveryItemEventInfo.getItemType(),
                RenderingUtils.prettySeconds(secondsSpent));
    }

    public DiscoveryItem getDi() {
        return di;
    }

    public boolean isNew() {
        return isNew;
    }
}
