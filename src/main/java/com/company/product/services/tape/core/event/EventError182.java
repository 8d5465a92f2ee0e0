/*
 * Reports error182, a job action on a tape device that involves a cartridge. A non-null cartridge
 * becomes the event's subject in the base class, with both device and cartridge vids related; with
 * a null one the device is the subject.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(
    uuid = "2C905082323F547201323F5AAB120018",
    id = "error182",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError182 extends AbstractTapeEvent {

    public EventError182(Job job, TapeDevice tapeDevice, String actionName, TapeCartridge tapeCartridge) {
        super(job, tapeDevice, tapeCartridge);
        // The title names the cartridge through CommonUtils.getNoneOnEmptyName, while the
        // description still names the device and its type.
        setL7Title("notification.error182.title", actionName, CommonUtils.getNoneOnEmptyName(tapeCartridge));
        setL7Description("notification.error182.text", deviceName, deviceType);
    }
}
