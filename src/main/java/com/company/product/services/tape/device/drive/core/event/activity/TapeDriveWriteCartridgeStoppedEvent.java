/*
 * Builds the activity event for a cartridge write that was stopped before it ended. The
 * description carries only the cartridge name. The annotation allows error, warning and info
 * severities and marks the event non-transient.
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
 * Activity event of a standalone tape drive: the stopped cartridge write.
 */
@EventObject(uuid = "B468D4963350442187874A0BCA468CBD", id = "tape.drive.write.cartridge.stopped.event", isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})

public class TapeDriveWriteCartridgeStoppedEvent
        extends AbstractTapeEvent {

    public TapeDriveWriteCartridgeStoppedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                               AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // Unqualified setL7Title and setL7Description resolve to the inherited methods, the same
        // as the this-qualified calls in the sibling events.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.te.write.stopped.title");
        setL7Description("event.te.write.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
