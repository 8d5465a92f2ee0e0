/*
 * Event recording that a tape cartridge was scanned, registered as non-transient with info,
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
        uuid = "03D79849E8F249BF9247DCC2365281D7",
        id = "tape.cartridge.scanned",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeScannedEvent extends AbstractTapeCartridgeEvent {
    public TapeCartridgeScannedEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        this.setL7Title("event.tape.cartridge.scanned.title");
        this.setL7Description("event.tape.cartridge.scanned.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
