/*
 * Event recording that a tape cartridge was marked as a cleaning cartridge, registered as
 * non-transient with info, warning and error severities. The base constructor takes the cartridge
 * id. Then the title key is set, and the description key is filled with the cartridge name from
 * CommonUtils.getNoneOnEmptyName and with the user name.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        uuid = "80B12440531E416EAEF268E347F52F61",
        id = "tape.cartridge.marked.as.cleaning",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeMarkedAsCleaningEvent extends AbstractTapeCartridgeEvent {
    public TapeCartridgeMarkedAsCleaningEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        this.setL7Title("event.tape.cartridge.marked.as.cleaning.title");
        this.setL7Description("event.tape.cartridge.marked.as.cleaning.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
