/*
 * Event describing a finished drive update. It is built from the drive and the number of seconds
 * the update took.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120007",
             id = "TapeDriveUpdatedEvent",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveUpdatedEvent extends AbstractTapeEvent {
    public TapeDriveUpdatedEvent(TapeDrive tapeDrive, int secondsSpent) {
        super(tapeDrive);
        setL7Title("event.tape.drive.updated.title");
        // The description receives the drive name and the elapsed seconds formatted by
        // RenderingUtils.prettySeconds. tapeDrive must not be null, because getName is called on
        // it.
        setL7Description("event.tape.drive.updated.text", tapeDrive.getName(), RenderingUtils.prettySeconds(secondsSpent));
    }
}
