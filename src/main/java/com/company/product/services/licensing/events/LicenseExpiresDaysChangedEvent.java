/*
 * Carries only the new number of days until the license expires, with no title or description. Its
 * annotation marks it transient and silent, with INFO as the only severity.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event for license expires days is changed.
 */
@EventObject(uuid = "8A9E9ED139C96C240139C91C2497001", id = "licensing.expires.days.changed",
        isTransient = true, isSilent = true, supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class LicenseExpiresDaysChangedEvent extends AbstractEvent {

    /**
     * Fixed at construction with no range check, so zero or negative values pass through
     * unchanged.
     */
    private final int expiresDays;

    public LicenseExpiresDaysChangedEvent(final int expiresDays) {
        this.expiresDays = expiresDays;
    }

    public int getExpiresDays() {
        return expiresDays;
    }

}
