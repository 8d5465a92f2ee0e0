/*
 * Builds the activity event for a successful cartridge read. Only the cartridge name goes into the
 * description. The annotation lists error, warning and info severities like the other outcome
 * events of a read.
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
 * Activity event of a standalone tape drive: the successful cartridge read.
 */
@EventObject(
        id = "tape.drive.read.cartridge.succeeded.event",
        uuid = "EE9F9E6E0129436E823383DFF4C7B855",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeDriveReadCartridgeSucceededEvent extends AbstractTapeEvent {
    public TapeDriveReadCartridgeSucceededEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        // The base class holds the cartridge, operation uuid and initiator; this constructor adds
        // nothing beyond the two succeeded keys.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.read.succeeded.title");
        this.setL7Description("event.te.read.succeeded.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
