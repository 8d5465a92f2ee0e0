/*
 * Raises the licensing.mt.cannot.be.installed alarm using fixed title and description keys with no
 * message arguments, so every instance carries the same text.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EF042389AE30142389AE36A0000",
        id = "licensing.mt.cannot.be.installed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseTypeCannotBeInstalledInMtAlarm extends AbstractEvent {

    // Takes no input, so construction has no argument that can be missing or invalid.
    public LicenseTypeCannotBeInstalledInMtAlarm() {
        super();
        setL7Title("event.licensing.event.licensing.mt.cannot.be.installed.title");
        setL7Description("event.licensing.event.licensing.mt.cannot.be.installed.text");
    }
}
