/*
 * Builds the event recorded when scanning a cartridge is stopped. It passes the cartridge,
 * operationUuid, initiator and user to the superclass and sets the stopped title and description
 * keys, with the cartridge name as the only argument.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        id = "tape.library.scan.cartridge.stopped.event",
        uuid = "C5794D2D96E5428585953D2169A54FF2",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryScanCartridgeStoppedEvent extends AbstractTapeEvent {
    // Takes no reason, so unlike the failed scan event the text has one fixed form; its parameters
    // match the started and succeeded scan events.
    public TapeLibraryScanCartridgeStoppedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.scan.stopped.title");
        this.setL7Description("event.te.scan.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
