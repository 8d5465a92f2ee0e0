/*
 * Builds the activity event for a successful cartridge write. The description carries only the
 * cartridge name. The annotation allows error, warning and info severities and marks the event
 * non-transient.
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
 * Activity event of a standalone tape drive: the successful cartridge write.
 */
@EventObject(uuid = "101CD61851ED45D6B9BD2056F96382B7", id = "tape.drive.write.cartridge.succeeded.event", isTransient = false
        , supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})

public class TapeDriveWriteCartridgeSucceededEvent
        extends AbstractTapeEvent {

    public TapeDriveWriteCartridgeSucceededEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                 AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The base class takes the cartridge, operation uuid, initiator and account; only the
        // succeeded title and description keys are set afterwards.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.te.write.succeeded.title");
        setL7Description("event.te.write.succeeded.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
