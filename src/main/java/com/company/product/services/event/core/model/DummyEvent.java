/*
 * Deprecated placeholder event, registered as non-transient and limited to the ERROR and WARNING
 * severities, whose title and description are fixed placeholder text.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Placeholder event. Report a specific condition with a dedicated event class instead.
 */
@EventObject(uuid = "2C90509E77821DBE0177821DBE120000",
        id = "dummy.event",
        isTransient = false,
        supportedSeverities =
                {
                        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
                })
@Deprecated
public class DummyEvent extends AbstractEvent {

    // The reason is joined by string concatenation, so a null reason shows up as the word null.
    @Deprecated
    public DummyEvent(String reason) {
        setTitle("TBD: event title");
        setDescription("TBD: event text. Reason: " + reason);
    }
}
