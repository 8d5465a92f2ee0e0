/*
 * Persistent, critical, unique and dismissible event with id "error239". Its text gets a support
 * mail address and a byte limit shown in readable units.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "80D6FCDBFA624E4299D50B1BA8F53C69", id = "error239", isTransient = false, dismissible = true, isCritical = true, unique=true, supportedSeverities={
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
})
public class EventError239 extends AbstractEvent {
    // The title key takes no arguments; the description receives the support address and
    // limitBytes formatted by prettyBytes.
    public EventError239(String supportEmail, long limitBytes) {
        this.setL7Title("notification.error239.title");
        this.setL7Description("notification.error239.text", supportEmail, RenderingUtils.prettyBytes(limitBytes));
    }
}
