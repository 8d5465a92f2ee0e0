/*
 * Builds the event recorded when cleaning a tape library drive with a cartridge fails. It sets a
 * title key and a description key whose arguments are the drive index, the cartridge name and the
 * failure reason. It also links the event to both the cartridge and the drive through related
 * vids.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

@EventObject(
        id = "tape.library.clean.cartridge.failed.event",
        uuid = "17A5CFB0D748414CA2F7C33642B7A8E5",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryCleanCartridgeFailedEvent extends AbstractTapeEvent {
    // The constructor calls no explicit superclass constructor, so the implicit no-argument one
    // runs. No operationUuid, initiator or user is handed up, unlike the sibling events. A null
    // drive throws NullPointerException at getIndex.
    public TapeLibraryCleanCartridgeFailedEvent(TapeCartridge tapeCartridge, TapeLibraryDrive tapeLibraryDrive,
                                                String reason) {
        this.setL7Title("event.te.clean.failed.title");
        this.setL7Description("event.te.clean.failed.text",
                tapeLibraryDrive.getIndex(),
                CommonUtils.getNoneOnEmptyName(tapeCartridge),
                StringUtils.removeLastDots(getReasonOrCommon(reason)));
        setRelatedVids(InventoryTypeService.toVid(tapeCartridge), InventoryTypeService.toVid(tapeLibraryDrive));
    }
}
