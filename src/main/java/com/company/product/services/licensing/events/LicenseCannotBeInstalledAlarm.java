/*
 * Builds a licensing alarm stating that a license cannot be installed, with fixed title and
 * description keys and no arguments, so no reason is carried in the message. The annotation leaves
 * dismissible and unique unset.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event for license can not be installed for some reason.
 */
@EventObject(uuid = "8A9E9ED239C03D3B0139C0805D900003", id = "licensing.cannot.install",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class LicenseCannotBeInstalledAlarm extends AbstractEvent {

    public LicenseCannotBeInstalledAlarm() {
        setL7Title("event.licensing.event.licensing.cannot.install.title");
        setL7Description("event.licensing.event.licensing.cannot.install.text");
    }

}
