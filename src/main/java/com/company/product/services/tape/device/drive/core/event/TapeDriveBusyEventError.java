/*
 * Error event for a busy drive. It is built on the drive event base with the job and the drive but
 * no cartridge.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

@EventObject(uuid = "2C905082323F547201323F5AAB120021",
             id = "TapeDriveBusyEventError",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveBusyEventError extends AbstractTapeDriveEvent {
    public TapeDriveBusyEventError(Job job, TapeDrive tapeDrive, String actionName) {
        super(job, tapeDrive, null);
        // The action name and the drive name both go into the title. The description takes no
        // arguments, so the specific action appears only in the title.
        setL7Title("notification.tape.drive.busy.title", actionName, tapeDrive.getName());
        setL7Description("notification.tape.drive.busy.text");
    }
}
