/*
 * Builds the event recorded when scanning a cartridge completes. It passes the cartridge,
 * operationUuid, initiator and user to the superclass and sets the succeeded title and description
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

/**
 * Declares ERROR, WARNING and INFO as supported severities, the same set as the stopped and failed
 * scan events, while the started scan event declares none.
 */
@EventObject(
        id = "tape.library.scan.cartridge.succeeded.event",
        uuid = "850960ECF485479593120222E2611642",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryScanCartridgeSucceededEvent extends AbstractTapeEvent {
    public TapeLibraryScanCartridgeSucceededEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                  AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.scan.succeeded.title");
        this.setL7Description("event.te.scan.succeeded.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
