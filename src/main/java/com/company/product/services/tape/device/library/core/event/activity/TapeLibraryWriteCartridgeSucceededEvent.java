/*
 * Event object for a cartridge write that succeeded. Like the stopped event, it passes the
 * cartridge, operation uuid, initiator and account to AbstractTapeEvent, then sets the succeeded
 * title key and a description key whose argument comes from the cartridge.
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
 * The uuid and id here differ from the stopped event's, while isTransient = false and the ERROR,
 * WARNING, INFO severity list are the same.
 */
@EventObject(uuid = "850960ECF485479593120222E2611643", id = "tape.library.write.cartridge.succeeded.event", isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})

public class TapeLibraryWriteCartridgeSucceededEvent
        extends AbstractTapeEvent {

    public TapeLibraryWriteCartridgeSucceededEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                   AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The super call must come first, so the title and description below are set after the
        // base constructor has run.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.write.succeeded.title");
        setL7Description("event.te.write.succeeded.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
