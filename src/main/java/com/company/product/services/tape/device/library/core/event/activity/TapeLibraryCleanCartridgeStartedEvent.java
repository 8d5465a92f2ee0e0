/*
 * Builds the event recorded when a clean of a library drive with a cartridge begins. The
 * superclass receives the cartridge, operationUuid, initiator and user, and the description names
 * the drive index and the cartridge.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.utils.CommonUtils;

/**
 * Lists no supportedSeverities, unlike the succeeded and failed clean events, which list ERROR,
 * WARNING and INFO.
 */
@EventObject(
        id = "tape.library.clean.cartridge.started.event",
        uuid = "8D9F79127A37471CA2FDCBFAECDE8A74",
        isTransient = false)
public class TapeLibraryCleanCartridgeStartedEvent extends AbstractTapeEvent {
    public TapeLibraryCleanCartridgeStartedEvent(TapeCartridge tapeCartridge, TapeLibraryDrive tapeLibraryDrive,
                                                 String operationUuid, AbstractRequest.INITIATOR initiator,
                                                 AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.clean.running.title");
        // Arguments are passed by position, drive index before cartridge name; a null drive throws
        // NullPointerException here.
        this.setL7Description("event.te.clean.running.text",
                tapeLibraryDrive.getIndex(),
                CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
