/*
 * Builds a persistent tape event tied to a job, a tape device and a cartridge, whose localized
 * title and description report an action name, the cartridge name and a reason; it can be raised
 * at info, warning or error severity.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7228", id = "error228",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING })
public class EventError228 extends AbstractTapeEvent {

    public EventError228(Job job, TapeDevice tapeDevice, TapeCartridge tapeCartridge, String actionName, String reason){
        super (job, tapeDevice, tapeCartridge);
        setL7Title("notification.error228.title", actionName, CommonUtils.getNoneOnEmptyName(tapeCartridge));
        // The description takes the cartridge name before the action name, the reverse of the
        // title, and the reason has its trailing dots removed before formatting.
        setL7Description("notification.error228.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), actionName,
                StringUtils.removeLastDots(reason));
    }


}
