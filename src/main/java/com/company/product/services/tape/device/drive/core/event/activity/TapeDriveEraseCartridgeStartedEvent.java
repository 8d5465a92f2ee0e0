/*
 * Builds the activity event for the start of a cartridge erase. Its annotation lists no
 * supportedSeverities, unlike the failed and succeeded erase events, so the annotation's default
 * applies.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Activity event of a standalone tape drive: the start of a cartridge erase.
 */
@EventObject(
        id = "tape.drive.erase.cartridge.started.event",
        uuid = "54DB4A14ED604487B012FB72CAC9BDAA",
        isTransient = false)
public class TapeDriveEraseCartridgeStartedEvent extends AbstractTapeEvent {
    public TapeDriveEraseCartridgeStartedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                               AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // Java runs the base constructor first, so the title and description below are set on an
        // event already bound to the cartridge and the operation.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.erase.running.title");
        this.setL7Description("event.te.erase.running.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
