/*
 * Reports error218 for a job action on a tape device, naming a cartridge in the text. The
 * cartridge is handed to the base class as null, so id, rParam and the related vids all belong to
 * the device.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(
    uuid = "93BA262D75364E268AF710A7E3AC7218",
    id = "error218",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError218 extends AbstractTapeEvent {

    public EventError218(Job job, TapeDevice tapeDevice, TapeCartridge tapeCartridge, String actionName) {
        super(job, tapeDevice, null);

        setL7Title("notification.error218.title", actionName, deviceName, deviceType);
        // The cartridge appears only here, formatted by CommonUtils.getNoneOnEmptyName after the
        // device name and type.
        setL7Description("notification.error218.text", deviceName, deviceType, CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
