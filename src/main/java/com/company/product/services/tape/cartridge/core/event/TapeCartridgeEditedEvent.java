/*
 * Event recording that a tape cartridge was edited, registered through the EventObject annotation
 * as non-transient with info, warning and error severities. The constructor passes the cartridge
 * to the base for its id. It then sets a localized title key and a description key filled with the
 * cartridge name, taken through CommonUtils.getNoneOnEmptyName, and with the user name.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        uuid = "275B055E9F574349ABBA75DD1D9F0155",
        id = "tape.cartridge.edited",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeEditedEvent extends AbstractTapeCartridgeEvent {
    public TapeCartridgeEditedEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        this.setL7Title("event.tape.cartridge.edited.title");
        this.setL7Description("event.tape.cartridge.edited.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
