/*
 * Reports error217 for a job action on a tape device, with no cartridge, carrying a reason type
 * and, for libraries, the component and its detail.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(
    uuid = "93BA262D75364E268AF710A7E3AC7217",
    id = "error217",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError217 extends AbstractTapeEvent {

    public EventError217(Job job, TapeDevice tapeDevice, String actionName, String component, String componentDetail, String reasonType) {
        super(job, tapeDevice, null);

        setL7Title("notification.error217.title", actionName, deviceName, deviceType);
        // Standalone drives get the sdrive text with name, type and reason; any other device gets
        // the library text, where component and componentDetail come before the reason.
        if (isStandaloneDrive(tapeDevice)) {
            setL7Description("notification.error217.text.sdrive", deviceName, deviceType, reasonType);
        } else {
            setL7Description("notification.error217.text.library", deviceName, deviceType, component, componentDetail, reasonType);
        }
    }
}
