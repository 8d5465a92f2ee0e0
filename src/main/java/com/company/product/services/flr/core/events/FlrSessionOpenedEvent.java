/*
 * Event object published when a new user session starts, pairing the user session UUID with the
 * recovery session UUID. The @EventObject annotation gives it the id flr.session.opened, marks it
 * transient and allows INFO, WARNING and ERROR severities.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Transient event that fires when new user-session started.
 *
 */
@EventObject(
        uuid = "8A9E9EF14261D4F8014262332AB47001",
        id = "flr.session.opened",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class FlrSessionOpenedEvent extends AbstractEvent {

    /**
     * User session UUID.
     */
    String userSessionId;

    /**
     * Recovery session UUID.
     */
    String flrSessionId;

    // Both ids are stored exactly as passed, with no null check, and have no setters afterwards.
    public FlrSessionOpenedEvent(String userSessionId, String flrSessionId) {
        this.userSessionId = userSessionId;
        this.flrSessionId = flrSessionId;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getFlrSessionId() {
        return flrSessionId;
    }
}
