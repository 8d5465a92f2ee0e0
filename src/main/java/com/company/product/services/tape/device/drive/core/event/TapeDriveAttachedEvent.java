/*
 * Event describing an attached drive. It is built from the drive alone, with no job or cartridge,
 * so it extends the general tape event rather than the drive event base.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120003",
             id = "TapeDriveAttachedEvent",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TapeDriveAttachedEvent extends AbstractTapeEvent {
    public TapeDriveAttachedEvent(TapeDrive tapeDrive, int secondsSpent) {
        super(tapeDrive);
        setL7Title("event.tape.drive.attached.title");
        // The description receives the drive name and the elapsed seconds formatted by
        // RenderingUtils.prettySeconds. tapeDrive must not be null, because getName is called on
        // it.
        setL7Description("event.tape.drive.attached.text", tapeDrive.getName(), RenderingUtils.prettySeconds(secondsSpent));
    }
}
