/*
 * Builds the activity event for a cartridge scan that was stopped before it ended. The description
 * carries only the cartridge name. The annotation allows error, warning and info severities.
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
 * Activity event of a standalone tape drive: the stopped cartridge scan.
 */
@EventObject(
        id = "tape.drive.scan.cartridge.stopped.event",
        uuid = "B110BA5C290D41B39AC43E480F8EFAC7",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeDriveScanCartridgeStoppedEvent extends AbstractTapeEvent {
    public TapeDriveScanCartridgeStoppedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                              AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The cartridge, operation uuid and initiator go to the base class; the two stopped keys
        // below are the only fields this constructor sets itself.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.scan.stopped.title");
        this.setL7Description("event.te.scan.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
