/*
 * Builds the event recorded when a clean of a library drive with a cartridge completes. It hands
 * the cartridge, operationUuid, initiator and user to the superclass, then sets a title key and a
 * description key that carry the drive index and the cartridge name.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.utils.CommonUtils;

@EventObject(
        id = "tape.library.clean.cartridge.succeeded.event",
        uuid = "850960ECF485479593120222E2611645",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryCleanCartridgeSucceededEvent extends AbstractTapeEvent {
    // Unlike the failed clean event, this constructor takes no reason and sets no related vids.
    // The drive is used only for its index, so a null drive fails with NullPointerException.
    public TapeLibraryCleanCartridgeSucceededEvent(TapeCartridge tapeCartridge, TapeLibraryDrive tapeLibraryDrive,
                                                   String operationUuid, AbstractRequest.INITIATOR initiator,
                                                   AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);
        this.setL7Title("event.te.clean.succeeded.title");
        this.setL7Description("event.te.clean.succeeded.text",
                tapeLibraryDrive.getIndex(),
                CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
