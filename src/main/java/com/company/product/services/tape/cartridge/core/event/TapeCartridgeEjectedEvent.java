/*
 * Event recording that a tape cartridge was ejected, registered as non-transient with info,
 * warning and error severities. The base constructor takes the cartridge id first. Then the title
 * key is set, and the description key is filled with the cartridge name from
 * CommonUtils.getNoneOnEmptyName and with the acting user name.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        uuid = "77504E9A2E844C35BFA8BFB8DC53090B",
        id = "tape.cartridge.ejected",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeEjectedEvent extends AbstractTapeCartridgeEvent {
    public TapeCartridgeEjectedEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        this.setL7Title("event.tape.cartridge.ejected.title");
        this.setL7Description("event.tape.cartridge.ejected.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
