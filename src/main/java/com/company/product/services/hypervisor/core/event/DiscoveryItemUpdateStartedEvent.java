/*
 * An event marking the start of a discovery item update, registered as non-transient with INFO and
 * ERROR severities. It carries no item reference and no duration, only text taken from a
 * DiscoveryItemEventInfo.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;

@EventObject(uuid = "8A441AC2F13311EC8EA00242AC120002",
        id = "di.update.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class DiscoveryItemUpdateStartedEvent extends AbstractEvent {
    // Calls the getters on discoveryItemEventInfo directly, so a null argument throws. The title
    // uses getTitle, and the description uses the name followed by the item type.
    public DiscoveryItemUpdateStartedEvent(DiscoveryItemEventInfo discoveryItemEventInfo) {
        this.setL7Title("event.di.update.started.title", discoveryItemEventInfo.getTitle());
        setL7Description("event.di.update.started.text", discoveryItemEventInfo.getName(), discoveryItemEventInfo.getItemType());
    }
}
