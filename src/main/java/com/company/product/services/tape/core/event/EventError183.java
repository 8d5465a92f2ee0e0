/*
 * Reports error183 for a job action on a device and a cartridge; here the cartridge parameter
 * comes before the action name, the reverse of error182.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(
    uuid = "2C905082323F547201323F5AAB120016",
    id = "error183",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError183 extends AbstractTapeEvent {

    public EventError183(Job job, TapeDevice device, TapeCartridge tapeCartridge, String actionName) {
        super(job, device, tapeCartridge);
        // The description key gets no arguments, so only the title carries the action and the
        // cartridge name.
        setL7Title("notification.error183.title", actionName, CommonUtils.getNoneOnEmptyName(tapeCartridge));
        setL7Description("notification.error183.text");
    }
}
