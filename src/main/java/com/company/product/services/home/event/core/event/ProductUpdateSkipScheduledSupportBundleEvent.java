/*
 * Declares a non-transient event, registered through @EventObject under a fixed uuid and id, that
 * can be raised at info, warning or error severity. Its constructor only sets the localization
 * keys for the event's title and description text.
 */
package com.company.product.services.home.event.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "06F853CFB144496B9B55EEA3705620FB",
        id = "skip.scheduled.support.bundle",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class ProductUpdateSkipScheduledSupportBundleEvent extends AbstractEvent {

    public ProductUpdateSkipScheduledSupportBundleEvent() {
        setL7Title("autoupdate.skip.scheduled.support.bundle.event.title");
        setL7Description("autoupdate.skip.scheduled.support.bundle.event.text");
    }
}
