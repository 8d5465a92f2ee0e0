/*
 * Raises the error178 notification for a job action on a tape device, with no cartridge involved.
 * Because the cartridge passed up is null, the event's id and rParam refer to the device.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(
    uuid = "93BA262D75364E268AF710A7E3AC7709",
    id = "error178",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError178 extends AbstractTapeEvent {

    public EventError178(Job job, TapeDevice tapeDevice, String actionName) {
        super(job, tapeDevice, null);

        // The title takes the action, device name and localized device type; the description
        // leaves the action out.
        setL7Title("notification.error178.title", actionName, deviceName, deviceType);
        setL7Description("notification.error178.text", deviceName, deviceType);
    }
}
