/*
 * Reports error216 for a job action on a tape device, with no cartridge, naming a component when
 * the device is a library.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(
    uuid = "93BA262D75364E268AF710A7E3AC7216",
    id = "error216",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError216 extends AbstractTapeEvent {

    public EventError216(Job job, TapeDevice tapeDevice, String actionName, String component) {
        super(job, tapeDevice, null);

        setL7Title("notification.error216.title", actionName, deviceName, deviceType);
        // A standalone drive gets the sdrive text without the component; any other device gets the
        // library text, which adds the component as a third argument.
        if (isStandaloneDrive(tapeDevice)) {
            setL7Description("notification.error216.text.sdrive", deviceName, deviceType);
        } else {
            setL7Description("notification.error216.text.library", deviceName, deviceType, component);
        }
    }
}
