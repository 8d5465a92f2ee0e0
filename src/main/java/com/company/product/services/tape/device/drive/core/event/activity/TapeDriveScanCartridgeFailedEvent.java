/*
 * Builds the activity event for a failed cartridge scan. The title is fixed. The description
 * carries the cartridge name and a reason. There is no alarm variant here, so reason is always
 * what the failure text shows.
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
 * Activity event of a standalone tape drive: the failed cartridge scan.
 */
@EventObject(
        id = "tape.drive.scan.cartridge.failed.event",
        uuid = "25FFC2BA45AB4B91AAF5789211D7DDEA",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeDriveScanCartridgeFailedEvent extends AbstractTapeEvent {
    public TapeDriveScanCartridgeFailedEvent(TapeCartridge tapeCartridge, String operationUuid, String reason,
                                             AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.scan.failed.title");
        // Argument order matches the key: first the name from CommonUtils.getNoneOnEmptyName, then
        // the reason after getReasonOrCommon and StringUtils.removeLastDots.
        this.setL7Description("event.te.scan.failed.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge),
                StringUtils.removeLastDots(getReasonOrCommon(reason)));
    }
}
