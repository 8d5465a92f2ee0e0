/*
 * Builds the event recorded when scanning a cartridge begins. The superclass receives the
 * cartridge, operationUuid, initiator and user, and the running title and description keys are set
 * with the cartridge name.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Lists no supportedSeverities, while the stopped, succeeded and failed scan events list ERROR,
 * WARNING and INFO.
 */
@EventObject(
        id = "tape.library.scan.cartridge.started.event",
        uuid = "8D9F79127A37471CA2FDCBFAECDE8A72",
        isTransient = false)
public class TapeLibraryScanCartridgeStartedEvent extends AbstractTapeEvent {
    public TapeLibraryScanCartridgeStartedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.scan.running.title");
        this.setL7Description("event.te.scan.running.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
