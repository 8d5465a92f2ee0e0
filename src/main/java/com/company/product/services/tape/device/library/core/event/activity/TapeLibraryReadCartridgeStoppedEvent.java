/*
 * Builds the event recorded when reading a cartridge is stopped. It passes the cartridge,
 * operationUuid, initiator and user to the superclass and sets the stopped title and description
 * keys, whose only argument is the cartridge name.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        id = "tape.library.read.cartridge.stopped.event",
        uuid = "EDDA282487AB46AEB0E68D4499B0BA71",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryReadCartridgeStoppedEvent extends AbstractTapeEvent {
    // Takes no reason or alarm, so unlike the failed read event its description has one fixed
    // form; its parameters match the started and succeeded read events.
    public TapeLibraryReadCartridgeStoppedEvent(TapeCartridge tapeCartridge, String operationUuid,
                                                AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.read.stopped.title");
        this.setL7Description("event.te.read.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
