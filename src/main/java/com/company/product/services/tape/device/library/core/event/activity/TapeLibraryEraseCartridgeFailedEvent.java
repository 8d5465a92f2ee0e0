/*
 * Builds the event recorded when erasing a cartridge fails. The cartridge, operationUuid,
 * initiator and user go to the superclass, and the description carries the cartridge name and a
 * failure reason.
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
        id = "tape.library.erase.cartridge.failed.event",
        uuid = "17A5CFB0D748414CA2F7C33642B7A8E0",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryEraseCartridgeFailedEvent extends AbstractTapeEvent {
    // The parameter order differs from the started and succeeded erase events: reason sits between
    // operationUuid and initiator.
    public TapeLibraryEraseCartridgeFailedEvent(TapeCartridge tapeCartridge, String operationUuid, String reason,
                                                AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.erase.failed.title");
        // The reason passes first through the inherited getReasonOrCommon and then through
        // StringUtils.removeLastDots, and it is placed second, after the cartridge name.
        this.setL7Description("event.te.erase.failed.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge),
                StringUtils.removeLastDots(getReasonOrCommon(reason)));
    }
}
