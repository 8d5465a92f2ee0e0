/*
 * Alarm for a failed drive update. It is the only event here that lists no WARNING severity and
 * the only one that also records the drive id.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120001",
             id = "TapeDriveUpdateFailedAlarm",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class TapeDriveUpdateFailedAlarm extends AbstractTapeEvent {
    public TapeDriveUpdateFailedAlarm(TapeDrive tapeDrive, String reason) {
        super(tapeDrive);
        setL7Title("event.tape.drive.update.failed.title");
        // The reason goes through StringUtils.removeLastDots before it fills the description,
        // along with the drive name.
        setL7Description("event.tape.drive.update.failed.text", tapeDrive.getName(), StringUtils.removeLastDots(reason));
        // Stores the drive id in the inherited lParam field, which no other event in this package
        // sets.
        this.lParam = tapeDrive.getId();
    }
}
