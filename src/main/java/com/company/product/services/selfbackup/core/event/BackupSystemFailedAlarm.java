/*
 * Builds the alarm event for a failed self-backup process. It keeps the process UUID for lookup
 * and gives a localized title and a description with the elapsed time and the failure reason. The
 * annotation marks the event as persisted (not transient) and unique.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "4E5B8020705A41BAA32508308B6EEEB7",
        id = "sbk.backup.failed",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class BackupSystemFailedAlarm extends AbstractEvent {
    private String processUuid;

    // The description gets its arguments in this order: the formatted duration from secondsSpent,
    // then what getReason returns for failureReason. The text key's placeholders must follow that
    // order.
    public BackupSystemFailedAlarm(String processUuid, String failureReason, int secondsSpent) {
        this.processUuid = processUuid;
        this.setL7Title("selfbackup.event.failed.title");
        this.setL7Description("selfbackup.event.failed.text",
                RenderingUtils.prettySeconds(secondsSpent),
                getReason(failureReason));
    }


    public String getProcessUuid() {
        return processUuid;
    }
}
