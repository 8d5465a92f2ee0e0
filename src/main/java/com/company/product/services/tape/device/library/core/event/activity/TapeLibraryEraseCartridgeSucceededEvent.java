/*
 * Builds the event recorded when erasing a cartridge completes. It hands the cartridge,
 * operationUuid, initiator and user to the superclass and sets the succeeded title and description
 * keys, with the cartridge name as the single description argument.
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
 * Unlike the started erase event, this one declares ERROR, WARNING and INFO as supported
 * severities, and isTransient is false as in every event here.
 */
@EventObject(
        id = "tape.library.erase.cartridge.succeeded.event",
        uuid = "850960ECF485479593120222E2611640",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryEraseCartridgeSucceededEvent extends AbstractTapeEvent {
    public TapeLibraryEraseCartridgeSucceededEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                   AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.erase.succeeded.title");
        this.setL7Description("event.te.erase.succeeded.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
