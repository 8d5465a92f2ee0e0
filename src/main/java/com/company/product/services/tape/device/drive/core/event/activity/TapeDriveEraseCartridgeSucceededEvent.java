/*
 * Builds the activity event for a successful cartridge erase. It takes no reason, so the
 * description key gets only the cartridge name. The annotation allows error, warning and info
 * severities even though it reports a success.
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
 * Activity event of a standalone tape drive: the successful cartridge erase.
 */
@EventObject(
        id = "tape.drive.erase.cartridge.succeeded.event",
        uuid = "3CE974D5298D45C19E7BE9ED1FE24DBD",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeDriveEraseCartridgeSucceededEvent extends AbstractTapeEvent {
    public TapeDriveEraseCartridgeSucceededEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                 AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The initiator and initiator account go to the base class unchanged; only the two text
        // keys below are specific to this event.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.erase.succeeded.title");
        this.setL7Description("event.te.erase.succeeded.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
