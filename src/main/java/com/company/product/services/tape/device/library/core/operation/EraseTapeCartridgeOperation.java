/*
 * Erases one cartridge. It finds the library the cartridge is assigned to, makes sure the
 * cartridge is in a drive, sets its status to ERASING and sends an erase request to that drive's
 * plugin service. It then records the erase, restores the status the cartridge had at the start
 * and refreshes the cartridge header from fresh drive info. The started, succeeded and failed
 * activity events share one random uuid, so they can be matched. On any failure the cartridge
 * state is updated from the error info, an alarm is created and the alert text is thrown.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeErasedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Erases a cartridge of a library in a drive of it, loading it from its slot first when needed.
 */
@Component("LibraryEraseTapeCartridgeOperation")
public class EraseTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    public void run(EraseTapeCartridgeRequest request) throws TapeLibraryServiceException {
        // One uuid per run ties the started event to its succeeded or failed event.
        String operationUuid = UUID.randomUUID().toString();
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        // The status is captured before the drive is resolved and ERASING is set, so it can be put
        // back after a successful erase.
        TapeCartridge.TAPE_CARTRIDGE_STATUS status = cartridge.getStatus();
        try {
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.starts", request.getEraseType(), StringUtils.toString(cartridge));
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeStartedEvent(cartridge, operationUuid,
                    request.getInitiator(), request.getInitiatorUser()));
            // The drive is resolved before ERASING is set, so a cartridge that never reached a
            // drive is not recorded as erasing.
            TapeLibraryDrive drive = ensureInDrive(library, cartridge, ErrorInfoRequest.ACTION.ERASE);
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING);

            // The plugin sees the cartridge only by its plugin identifier, with the erase type
            // converted to the plugin's erase-type enum.
            EraseCartridgeRequest eraseRequest = new EraseCartridgeRequest(tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
                    DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.class, request.getEraseType()));
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.request", StringUtils.toString(eraseRequest));
            getPluginDriveService(library, drive).eraseCartridge(eraseRequest);

            // The erase is recorded first, then the original status is restored, then the header
            // is re-read from the drive with the now-erased cartridge.
            cartridge = tapeCartridgeService.eraseCartridge(cartridge);
            tapeCartridgeService.updateStatus(cartridge, status);
            cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, tapeLibraryService.getDriveInfo(
                    tapeLibraryPluginService.getPluginTapeLibraryService(library.getId()), library, drive, cartridge).getCartridge(), true);

            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeSucceededEvent(cartridge, operationUuid,
                    request.getInitiator(), request.getInitiatorUser()));
            // The full flag is true only for ERASE_TYPE.FULL; any other erase type gives false.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeCartridgeErasedEvent(cartridge,
                    AbstractTapeDeviceRequest.ERASE_TYPE.FULL == request.getEraseType(), getUserName()));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.failed", Utils.getDescription(t));
            alerter.error(t);
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, null, null, cartridge, ErrorInfoRequest.ACTION.ERASE);
            TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
            // A failure to store the failed state is only logged, so the alarm, the failed event
            // and the original error still go out.
            try {
                cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
            } catch (Throwable e) {
                alerter.error(e);
            }
            createCartridgeAlarm(stateInfo, response.getAlarm());
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeFailedEvent(cartridge, operationUuid, response.getAlert(),
                    request.getInitiator(), request.getInitiatorUser()));
            // Only the alert text from the error info is thrown; the original throwable is logged
            // above.
            throw new TapeLibraryServiceException(response.getAlert());
        }
    }
}
