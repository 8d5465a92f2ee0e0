/*
 * Declares the licensing.limited.mode.enter event type, marked transient by its annotation, and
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
        uuid = "8A9E9EEF4329F855014329F855490000",
        id = "licensing.limited.mode.enter",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitedModeEnter extends AbstractEvent {
}
