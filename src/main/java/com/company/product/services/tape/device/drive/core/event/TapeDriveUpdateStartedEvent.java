/*
 * Event for the start of a drive update, built from the drive alone. Its description takes only
 * the drive name, with no elapsed time, unlike the updated event.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

@EventObject(uuid = "2C905082323F547201323F5AAB120002",
             id = "TapeDriveUpdateStartedEvent",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveUpdateStartedEvent extends AbstractTapeEvent {
    public TapeDriveUpdateStartedEvent(TapeDrive tapeDrive) {
        super(tapeDrive);
        setL7Title("event.tape.drive.update.started.title");
        setL7Description("event.tape.drive.update.started.text", tapeDrive.getName());
    }
}
