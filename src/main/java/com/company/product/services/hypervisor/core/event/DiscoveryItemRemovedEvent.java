/*
 * An event reporting that a discovery item was removed, declared through @EventObject as
 * non-transient with INFO and ERROR severities. Its localized title and description both receive
 * the item's name.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "2C9050823267B6CA013267B6CA660000",
        id = "di.removed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class DiscoveryItemRemovedEvent extends AbstractEvent {

    // Accepts a null item and falls back to the localized "common.na" text. Only the name is read,
    // and the item itself is not kept.
    public DiscoveryItemRemovedEvent(DiscoveryItem di) {
        setL7Title("event.di.removed.title",
                di != null ? di.getName() : Lang.get("common.na"));
        setL7Description("event.di.removed.text",
                di != null ? di.getName() : Lang.get("common.na"));
    }
}
