/*
 * Builds the activity event for the start of a cartridge read. Its annotation names no
 * supportedSeverities, unlike the stopped, succeeded and failed read events, so the annotation's
 * default applies.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Activity event of a standalone tape drive: the start of a cartridge read.
 */
@EventObject(
        id = "tape.drive.read.cartridge.started.event",
        uuid = "A18123633B844096BBD5BC9919B92B08",
        isTransient = false)
public class TapeDriveReadCartridgeStartedEvent extends AbstractTapeEvent {
    public TapeDriveReadCartridgeStartedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                              AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The base constructor binds the cartridge, operation and initiator first; the title and
        // description set next take only the cartridge name as an argument.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.read.running.title");
        this.setL7Description("event.te.read.running.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
