/*
 * Reports error200 about a cartridge in a tape device outside any job. The job is passed as null,
 * so no job info is set, and a non-null cartridge decides id, rParam and related vids.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(
    uuid = "2C905082323F547201323F5AAB120024",
    id = "error200",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError200 extends AbstractTapeEvent {

    public EventError200(TapeDevice tapeDevice, TapeCartridge tapeCartridge) {
        super(null, tapeDevice, tapeCartridge);
        // The cartridge name is formatted for both title and description, and the description adds
        // the device name read directly from tapeDevice.
        setL7Title("notification.error200.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
        setL7Description("notification.error200.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), tapeDevice.getName());
    }
}
