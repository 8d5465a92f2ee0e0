/*
 * Builds the activity event for a failed erase of a cartridge. The base class receives the
 * cartridge, the operation uuid and who started it. The title and description are then set as
 * localisation keys with arguments. The annotation marks the event non-transient and allows error,
 * warning and info severities.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

/**
 * Activity event of a standalone tape drive: the failed cartridge erase.
 */
@EventObject(
        id = "tape.drive.erase.cartridge.failed.event",
        uuid = "CB255763F5474A958F0E0E4307282DCB",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeDriveEraseCartridgeFailedEvent extends AbstractTapeEvent {
    public TapeDriveEraseCartridgeFailedEvent(TapeCartridge tapeCartridge, String operationUuid, String reason,
                                              AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.erase.failed.title");
        // The description key takes two arguments in this order: the cartridge name from
        // CommonUtils.getNoneOnEmptyName, then the reason passed through getReasonOrCommon and
        // StringUtils.removeLastDots. A null reason goes to getReasonOrCommon as it is.
        this.setL7Description("event.te.erase.failed.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge),
                StringUtils.removeLastDots(getReasonOrCommon(reason)));
    }
}
