/*
 * Builds the activity event for a successful cartridge scan. The description carries only the
 * cartridge name. The annotation allows error, warning and info severities like the other scan
 * outcomes.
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
 * Activity event of a standalone tape drive: the successful cartridge scan.
 */
@EventObject(
        id = "tape.drive.scan.cartridge.succeeded.event",
        uuid = "6E326275EA4246F1A3B2CDC950464202",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeDriveScanCartridgeSucceededEvent extends AbstractTapeEvent {
    public TapeDriveScanCartridgeSucceededEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // After the base class binds the cartridge and operation, only the succeeded title and
        // description keys are set, with the cartridge name as the argument.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.scan.succeeded.title");
        this.setL7Description("event.te.scan.succeeded.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
