/*
 * Alarm for a drive removal that failed. It is built from the drive and a reason string, with no
 * job or cartridge.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

@EventObject(uuid = "2C905082323F547201323F5AAB120005",
             id = "TapeDriveRemoveFailedAlarm",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TapeDriveRemoveFailedAlarm extends AbstractTapeEvent {
    public TapeDriveRemoveFailedAlarm(TapeDrive tapeDrive, String reason) {
        super(tapeDrive);
        setL7Title("event.tape.drive.remove.failed.title");
        // The reason passes through the inherited getReason before it reaches the description. The
        // update-failed alarm instead applies StringUtils.removeLastDots to its reason.
        setL7Description("event.tape.drive.remove.failed.text", tapeDrive.getName(), getReason(reason));
    }

}
