/*
 * Builds a persisted event under the autoupdate skip-scheduled-selfbackup keys. It takes no
 * constructor arguments, and every instance has the same title and description.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "132A60B9F87147008DBB603D6833D313",
        id = "skip.scheduled.selfbackup",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class ProductUpdateSkipScheduledSelfBackupEvent extends AbstractEvent {
    public ProductUpdateSkipScheduledSelfBackupEvent() {
        this.setL7Title("autoupdate.skip.scheduled.selfbackup.event.title");
        this.setL7Description("autoupdate.skip.scheduled.selfbackup.event.text");
    }
}
