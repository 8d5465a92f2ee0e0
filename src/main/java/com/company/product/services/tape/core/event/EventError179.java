/*
 * Builds the error179 notification for a job action on a tape device, with the same shape as
 * error178 and its own message keys and annotation identity.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(
    uuid = "93BA262D75364E268AF710A7E3AC7712",
    id = "error179",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError179 extends AbstractTapeEvent {

    public EventError179(Job job, TapeDevice tapeDevice, String actionName) {
        super(job, tapeDevice, null);

        // deviceName and deviceType are already set by the base constructor here, so the text
        // shows the real name and label rather than the empty defaults.
        setL7Title("notification.error179.title", actionName, deviceName, deviceType);
        setL7Description("notification.error179.text", deviceName, deviceType);
    }
}
