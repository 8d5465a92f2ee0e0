/*
 * Event recording that a tape cartridge was moved to a drive or a slot, registered as
 * non-transient with info, warning and error severities. After the base takes the cartridge id,
 * the title and description are set from localized keys.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        uuid = "781F8F920D814B648C7410BC3E482C0E",
        id = "tape.cartridge.moved",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeMovedEvent extends AbstractTapeCartridgeEvent {
    public TapeCartridgeMovedEvent(TapeCartridge tapeCartridge, String userName, boolean isDrive, String slot) {
        super(tapeCartridge);
        // The drive or slot word is looked up through Lang when the event is built, and the same
        // word goes into both the title and the description. The description also gets the
        // cartridge name from CommonUtils.getNoneOnEmptyName, the user name, and the slot text, in
        // that order.
        this.setL7Title("event.tape.cartridge.moved.title", isDrive ? Lang.get("common.type.drive") : Lang.get("common.type.slot"));
        this.setL7Description("event.tape.cartridge.moved.text", CommonUtils.getNoneOnEmptyName(tapeCartridge),
                userName, isDrive ? Lang.get("common.type.drive") : Lang.get("common.type.slot"), slot);
    }
}
