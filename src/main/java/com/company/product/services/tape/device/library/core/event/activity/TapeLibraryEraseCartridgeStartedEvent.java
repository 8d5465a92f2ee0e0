/*
 * Builds the event recorded when erasing a cartridge begins. The superclass gets the cartridge,
 * operationUuid, initiator and user, and the title and description keys are set with the cartridge
 * name as the only description argument.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Declares no supportedSeverities, while the succeeded and failed erase events declare ERROR,
 * WARNING and INFO.
 */
@EventObject(
        id = "tape.library.erase.cartridge.started.event",
        uuid = "8D9F79127A37471CA2FDCBFAECDE8A70",
        isTransient = false)
public class TapeLibraryEraseCartridgeStartedEvent extends AbstractTapeEvent {
    public TapeLibraryEraseCartridgeStartedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                 AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.erase.running.title");
        this.setL7Description("event.te.erase.running.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
