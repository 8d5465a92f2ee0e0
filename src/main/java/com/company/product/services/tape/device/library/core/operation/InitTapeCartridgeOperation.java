/*
 * Initializes one cartridge. It makes sure the cartridge is in a drive of its library, sets it to
 * WRITING and has the plugin service build an initialize request that chains to the given previous
 * cartridge uuid. It sends that request to the library's plugin service, then stores the request's
 * new uuid, the previous uuid and the library block size on the cartridge. On failure the
 * cartridge state is updated, with whether the error came from write protection, an alarm is
 * raised and the alert text is thrown.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * Initializes a cartridge of a library in a drive of it, loading it from its slot first when
 * needed: it gets a new uuid, following the previous cartridge of a backup that goes on.
 */
@Component("LibraryInitTapeCartridgeOperation")
public class InitTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    public void run(InitTapeCartridgeRequest request) throws TapeLibraryServiceException {
        // Taken before any work, so the finished log reports whole seconds for the full run, for
        // example 95 for a run of 95.4 seconds.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        try {
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.init.starts", request.getInitiator(), StringUtils.toString(cartridge));
            TapeLibraryDrive drive = ensureInDrive(library, cartridge, ErrorInfoRequest.ACTION.INITIALIZE);
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
            // The request is built before it is sent, and the new cartridge uuid is read back from
            // it afterwards, so the uuid stored is the one the plugin was asked to write.
            InitializeCartridgeRequest initializeRequest = tapeLibraryPluginService.createTapeInitiatingRequest(library, drive, request.getPreviousCartridgeUuid());
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.init.requests", StringUtils.toString(initializeRequest));
            tapeLibraryPluginService.getPluginTapeLibraryService(library.getId()).initializeCartridge(initializeRequest);
            cartridge = tapeCartridgeService.updateOnSucceededInitialize(cartridge, initializeRequest.getCartridgeUuid(),
                    initializeRequest.getPreviousCartridgeUuid(), library.getBlockSize());
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.init.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library, cartridge), "services.tape.cartridge.init.failed", Utils.getDescription(t));
            alerter.error(t);
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, null, null, cartridge, ErrorInfoRequest.ACTION.INITIALIZE);
            TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
            try {
                // The write-protected flag is passed so the failed state can reflect that cause;
                // any error here is only logged so the alarm and the thrown alert still follow.
                tapeCartridgeService.updateOnFailedInitialize(cartridge, stateInfo, isFailedByWriteProtected(t));
            } catch (Throwable e) {
                alerter.error(e);
            }
            createCartridgeAlarm(stateInfo, response.getAlarm());
            throw new TapeLibraryServiceException(response.getAlert());
        }
    }
}
