/*
 * Builds the event recorded when scanning a cartridge fails. The cartridge, operationUuid,
 * initiator and user go to the superclass, and the description carries the cartridge name followed
 * by a failure reason.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

@EventObject(
        id = "tape.library.scan.cartridge.failed.event",
        uuid = "17A5CFB0D748414CA2F7C33642B7A8E2",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryScanCartridgeFailedEvent extends AbstractTapeEvent {
    // Unlike the read and write failed events, this constructor takes no lastAlarm, so the reason
    // is the only source of the failure text.
    public TapeLibraryScanCartridgeFailedEvent(TapeCartridge tapeCartridge, String operationUuid, String reason,
                                               AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.scan.failed.title");
        // The reason goes through the inherited getReasonOrCommon and then
        // StringUtils.removeLastDots before it is passed as the second argument.
        this.setL7Description("event.te.scan.failed.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge),
                StringUtils.removeLastDots(getReasonOrCommon(reason)));
    }
}
