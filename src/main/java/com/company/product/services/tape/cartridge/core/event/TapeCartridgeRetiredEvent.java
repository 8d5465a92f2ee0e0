/*
 * Event recording that a tape cartridge was retired, registered as non-transient with info,
 * warning and error severities. The base constructor takes the cartridge id. Then the title key is
 * set, and the description key is filled with the cartridge name from
 * CommonUtils.getNoneOnEmptyName and with the acting user name.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        uuid = "72A3610102E3424E9F417E6B0DDA31E0",
        id = "tape.cartridge.retired",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeRetiredEvent extends AbstractTapeCartridgeEvent {
    public TapeCartridgeRetiredEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        this.setL7Title("event.tape.cartridge.retired.title");
        this.setL7Description("event.tape.cartridge.retired.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
