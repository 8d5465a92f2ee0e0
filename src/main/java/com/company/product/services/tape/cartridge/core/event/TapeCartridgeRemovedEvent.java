/*
 * Event recording that a tape cartridge was removed, registered as non-transient with info,
 * warning and error severities. Its constructor takes the cartridge id both through the base and
 * into its own field. It then sets a title key and a description key filled with the cartridge
 * name from CommonUtils.getNoneOnEmptyName and with the user name.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        uuid = "CA0210308BD44C169561169FCDA557C2",
        id = "tape.cartridge.removed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeRemovedEvent extends AbstractTapeCartridgeEvent {
    // Holds the same value as the inherited left parameter, copied at construction, and is exposed
    // under a cartridge-specific getter.
    private Long tapeCartridgeId;

    public TapeCartridgeRemovedEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        this.tapeCartridgeId = tapeCartridge.getId();
        this.setL7Title("event.tape.cartridge.removed.title");
        this.setL7Description("event.tape.cartridge.removed.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }

    public Long getTapeCartridgeId() {
        return tapeCartridgeId;
    }
}
