/*
 * Represents a failed antivirus scan of a disk as an event that can carry info, warning or error
 * severity. The constructor only passes message keys and their arguments to the inherited setters.
 */
package com.company.product.services.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The two sibling scan-failure events share this severity set and differ only in uuid, id and
 * message keys.
 */
@EventObject(
        uuid = "E7E0FF08703445C4811CF59C2627C3C6",
        id = "rts.disk.antivirus.scan.failed",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class DiskAntivirusScanFailedErrorEvent extends AbstractEvent {

    public DiskAntivirusScanFailedErrorEvent(final String backupName, final String reason, final String disk) {
        // The title takes the backup name, and the description takes the reason then the disk, in
        // that order.
        setL7Title("activity.recovery.disk.scan.failed.error.title", backupName);
        setL7Description("activity.recovery.disk.scan.failed.error.text", reason, disk);
    }
}
