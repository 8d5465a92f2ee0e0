/*
 * Builds the event recorded when reading a cartridge fails. The superclass receives the cartridge,
 * operationUuid, initiator and user. The description then takes one of two forms, depending on
 * whether a lastAlarm event is supplied.
 */
package com.company.product.services.tape.device.library.core.event.activity;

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

@EventObject(
        id = "tape.library.read.cartridge.failed.event",
        uuid = "17A5CFB0D748414CA2F7C33642B7A8E1",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryReadCartridgeFailedEvent extends AbstractTapeEvent {
    public TapeLibraryReadCartridgeFailedEvent(TapeCartridge tapeCartridge, String operationUuid, String reason,
                                               Event lastAlarm, AbstractRequest.INITIATOR initiator,
                                               AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.read.failed.title");
        // With an alarm, its description takes the place of the reason. The text is resolved at
        // once through Lang.get with the text2 key and stored by setDescription, so the reason
        // argument is not read.
        if (lastAlarm != null) {
            setDescription(Lang.get("event.te.read.failed.text2", new Object[]{
                    CommonUtils.getNoneOnEmptyName(tapeCartridge),
                    StringUtils.removeLastDots(lastAlarm.getDescription())}));
        } else {
            // Without an alarm, the reason passes through getReasonOrCommon and removeLastDots and
            // goes, with the key and the cartridge name, to setL7Description.
            this.setL7Description("event.te.read.failed.text",
                    CommonUtils.getNoneOnEmptyName(tapeCartridge),
                    StringUtils.removeLastDots(getReasonOrCommon(reason)));
        }
    }
}
