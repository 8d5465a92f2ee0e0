/*
 * Builds the activity event for the start of a cartridge write. Its annotation names no
 * supportedSeverities, unlike the write outcome events, so the annotation's default applies.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Activity event of a standalone tape drive: the start of a cartridge write.
 */
@EventObject(
        id = "tape.drive.write.cartridge.started.event",
        uuid = "7F779C3FEE1C48618FF63A5121D9627D",
        isTransient = false)
public class TapeDriveWriteCartridgeStartedEvent extends AbstractTapeEvent {
    public TapeDriveWriteCartridgeStartedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                               AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The base constructor binds cartridge, operation and initiator; the running title and
        // description keys follow, with the cartridge name as the only argument.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.write.running.title");
        this.setL7Description("event.te.write.running.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
