/*
 * Represents a warning-level failure of an antivirus scan on a disk. Its constructor fills the
 * title and description from message keys with the caller's values.
 */
package com.company.product.services.scanserver.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The supported severities include error and info as well, so the class name does not limit the
 * severity used.
 */
@EventObject(
        uuid = "0CDAC26C2338447FB4D6BEEBC17B77F2",
        id = "rts.disk.antivirus.scan.failed.warning",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class DiskAntivirusScanFailedWarningEvent extends AbstractEvent {

    public DiskAntivirusScanFailedWarningEvent(final String backupName, final String reason, final String disk) {
        // The argument order matters: the backup name goes to the title, and the reason then the
        // disk go to the description.
        setL7Title("activity.recovery.disk.scan.failed.warning.title", backupName);
        setL7Description("activity.recovery.disk.scan.failed.warning.text", reason, disk);
    }
}
