/*
 * Event object for a cartridge write that stopped. The constructor passes the cartridge, operation
 * uuid, initiator kind and initiating account to AbstractTapeEvent, then sets a title key and a
 * description key whose argument comes from the cartridge.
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
 * The event is declared non-transient, and ERROR, WARNING and INFO are the severities it lists as
 * supported.
 */
@EventObject(uuid = "EDDA282487AB46AEB0E67D4499B0BC73", id = "tape.library.write.cartridge.stopped.event", isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})

public class TapeLibraryWriteCartridgeStoppedEvent
        extends AbstractTapeEvent {

    public TapeLibraryWriteCartridgeStoppedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                 AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.write.stopped.title");
        // The description argument is what CommonUtils.getNoneOnEmptyName returns for the whole
        // cartridge object, not for a name string.
        setL7Description("event.te.write.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
