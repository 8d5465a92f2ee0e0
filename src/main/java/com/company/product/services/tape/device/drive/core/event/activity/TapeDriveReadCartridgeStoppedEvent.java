/*
 * Builds the activity event for a cartridge read that was stopped before it ended. It carries no
 * reason or alarm, only the cartridge name. The annotation allows error, warning and info
 * severities.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Activity event of a standalone tape drive: the stopped cartridge read.
 */
@EventObject(
        id = "tape.drive.read.cartridge.stopped.event",
        uuid = "C14C33AEF77A4685B970E0F71963705D",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeDriveReadCartridgeStoppedEvent extends AbstractTapeEvent {
    public TapeDriveReadCartridgeStoppedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                              AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The stopped keys replace the running ones for the same operation uuid, so the started
        // and stopped events of one read share that uuid only if the caller passes the same one.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.read.stopped.title");
        this.setL7Description("event.te.read.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
