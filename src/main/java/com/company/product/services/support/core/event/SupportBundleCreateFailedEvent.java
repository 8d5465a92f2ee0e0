/*
 * Event recorded when building a support bundle fails; its title and description keys are
 * localized, the reason comes from the given throwable, and the annotation marks it non-transient
 * with info, error and warning severities.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.Utils;

@EventObject(
        uuid = "8A9E9EF140E3B3770140E3B377270000",
        id = "support.bundle.create.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class SupportBundleCreateFailedEvent extends AbstractEvent {

    public SupportBundleCreateFailedEvent(Throwable e) {
        setL7Title("event.support.bundle.create.failed.title");
        // The throwable itself must not be null, since its message is read; when the message is
        // null, getReason receives null instead of the Utils description.
        setL7Description("event.support.bundle.create.failed.text",
                getReason(e.getMessage() == null ? null : Utils.getDescription(e)));
    }
}
