/*
 * Represents an antivirus scan of a disk that failed because infected content was found. It
 * carries the same three severities and constructor arguments as the error and warning variants.
 */
package com.company.product.services.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Only the uuid, the id and the message keys below tell this event apart from its two siblings.
 */
@EventObject(
        uuid = "A8B94ED310D64F1FB99489D76A8BF020",
        id = "rts.disk.antivirus.scan.failed.infected",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class DiskAntivirusScanFailedInfectedEvent extends AbstractEvent {

    public DiskAntivirusScanFailedInfectedEvent(final String backupName, final String reason, final String disk) {
        // The backup name fills the title, and the description receives the reason first and then
        // the disk.
        setL7Title("activity.recovery.disk.scan.failed.infected.title", backupName);
        setL7Description("activity.recovery.disk.scan.failed.infected.text", reason, disk);
    }
}
