/*
 * Builds the activity event for the start of a cartridge scan. Its annotation lists no
 * supportedSeverities, unlike the scan outcome events, so the annotation's default applies.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Activity event of a standalone tape drive: the start of a cartridge scan.
 */
@EventObject(
        id = "tape.drive.scan.cartridge.started.event",
        uuid = "D48B13518EF243EEB06D82EA728B4BED",
        isTransient = false)
public class TapeDriveScanCartridgeStartedEvent extends AbstractTapeEvent {
    public TapeDriveScanCartridgeStartedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                              AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The base constructor runs first; after it only the running title and description keys
        // are set, with the cartridge name as the one argument.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.scan.running.title");
        this.setL7Description("event.te.scan.running.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
