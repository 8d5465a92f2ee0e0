/*
 * Event recording that a tape cartridge was erased, registered as non-transient with info, warning
 * and error severities. After the base takes the cartridge id, the isFull flag picks the title and
 * description keys. The description is filled with the cartridge name from
 * CommonUtils.getNoneOnEmptyName and with the user name.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        uuid = "77504E9A2E844C35BFA8BFB8DC53090A",
        id = "tape.cartridge.erased",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeErasedEvent extends AbstractTapeCartridgeEvent {
    public TapeCartridgeErasedEvent(TapeCartridge tapeCartridge, boolean isFull, String userName) {
        super(tapeCartridge);
        // A full erase uses the erased keys. Otherwise the event reuses the marked-as-free keys,
        // so its text reads the same as a TapeCartridgeMarkedAsFreeEvent, although its annotation
        // id stays tape.cartridge.erased.
        if (isFull) {
            this.setL7Title("event.tape.cartridge.erased.title");
            this.setL7Description("event.tape.cartridge.erased.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
        } else {
            this.setL7Title("event.tape.cartridge.marked.as.free.title");
            this.setL7Description("event.tape.cartridge.marked.as.free.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
        }
    }
}
