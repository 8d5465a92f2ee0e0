/*
 * Declares the licensing.limited.mode.exit event type, marked transient by its annotation, and
 * adds no state or behavior beyond AbstractEvent.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * With no constructor declared, only the implicit no-argument constructor exists, so no title or
 * description key is set here.
 */
@EventObject(
        uuid = "50cb591619ae11e793ae92361f002671",
        id = "licensing.limited.mode.exit",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitedModeExit extends AbstractEvent {
}
