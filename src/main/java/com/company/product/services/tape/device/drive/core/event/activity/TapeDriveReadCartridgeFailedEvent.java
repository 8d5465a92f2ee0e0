/*
 * Builds the activity event for a failed cartridge read. The description has two sources. When the
 * last alarm is known, it reuses that alarm's text. Otherwise it uses the reason string. The title
 * key is the same either way.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

/**
 * Activity event of a standalone tape drive: the failed cartridge read.
 */
@EventObject(
        id = "tape.drive.read.cartridge.failed.event",
        uuid = "71AE56A0B3E14BDDBE87B078BCD44639",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeDriveReadCartridgeFailedEvent extends AbstractTapeEvent {
    public TapeDriveReadCartridgeFailedEvent(TapeCartridge tapeCartridge, String operationUuid, String reason,
                                             Event lastAlarm, AbstractRequest.INITIATOR initiator,
                                             AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.read.failed.title");
        // With a last alarm, reason is ignored. The text2 pattern is resolved here through
        // Lang.get, with the cartridge name and the alarm description as arguments, and is stored
        // through setDescription as finished text rather than as a localisation key.
        if (lastAlarm != null) {
            setDescription(Lang.get("event.te.read.failed.text2", new Object[]{
                    CommonUtils.getNoneOnEmptyName(tapeCartridge),
                    StringUtils.removeLastDots(lastAlarm.getDescription())}));
        } else {
            // Without an alarm, the description stays a key plus arguments, like the other failed
            // events: the cartridge name, then the reason after getReasonOrCommon and
            // StringUtils.removeLastDots.
            this.setL7Description("event.te.read.failed.text",
                    CommonUtils.getNoneOnEmptyName(tapeCartridge),
                    StringUtils.removeLastDots(getReasonOrCommon(reason)));
        }
    }
}
