/*
 * Builds a licensing alarm stating that the license is already active, using fixed localized title
 * and description keys with no arguments. Its annotation leaves dismissible and unique unset.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event for license is already active.
 */
@EventObject(uuid = "8A9E9ED239C03D3B0139C09D99400006", id = "licensing.already.active",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class LicenseAlreadyActiveAlarm extends AbstractEvent {

    public LicenseAlreadyActiveAlarm() {
        setL7Title("event.licensing.event.licensing.already.active.title");
        setL7Description("event.licensing.event.licensing.already.active.text");
    }

}
