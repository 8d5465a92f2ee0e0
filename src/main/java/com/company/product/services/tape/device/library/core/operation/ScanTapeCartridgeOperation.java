/*
 * Scans one cartridge. It makes sure the cartridge is in a drive of its library, sets it to
 * SCANNING and checks it against the cartridge the drive currently reports. A scan is sent only
 * when the cartridge has a uuid; the backups found are then stored. Without a uuid the scan is
 * recorded as not done, and a succeeded event is still sent. Started, succeeded and failed events
 * share one random uuid; any failure updates the cartridge state, raises an alarm, sends the
 * failed event and throws the alert text.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Scans a cartridge of a library in a drive of it, loading it from its slot first when needed, and
 * accounts the backups found on it.
 */
@Component("LibraryScanTapeCartridgeOperation")
public class ScanTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    public void run(ScanTapeCartridgeRequest request) throws TapeLibraryServiceException {
        // One uuid per run ties the started event to its succeeded or failed event.
        String operationUuid = UUID.randomUUID().toString();
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        try {
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.scan.starts", request.getInitiator(), StringUtils.toString(cartridge));
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryScanCartridgeStartedEvent(cartridge, operationUuid,
                    request.getInitiator(), request.getInitiatorUser()));
            // The drive is resolved before SCANNING is set, so a cartridge that never reached a
            // drive is not recorded as scanning.
            TapeLibraryDrive drive = ensureInDrive(library, cartridge, ErrorInfoRequest.ACTION.SCAN);
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            // One plugin drive service is used both for the drive info and for the scan, so both
            // talk to the same drive.
            TapeDriveService pluginService = getPluginDriveService(library, drive);
            // The returned cartridge replaces the local one, so the uuid test below sees the value
            // checked against the drive's report.
            cartridge = tapeCartridgeDiscoverService.checkAndUpdateBeforeScanning(library, drive, cartridge,
                    pluginService.getDriveInfo(new GetDriveInfoRequest()).getCartridge());
            if (cartridge.getUuid() != null) {
                // The scan names the cartridge by its uuid.
                ScanCartridgeResponse response = pluginService.scanCartridge(new ScanCartridgeRequest(cartridge.getUuid()));
                alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.scan.response", String.valueOf(response));
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, response.getCartridge(), response.getBackupObjects(), true);
            } else {
                alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.scan.cancel", StringUtils.toString(cartridge));
                // Null cartridge data and backups with false mark the scan as finished without
                // results.
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, null, null, false);
            }
            // Sent on both branches, so a cartridge with no uuid still counts as a succeeded scan.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryScanCartridgeSucceededEvent(cartridge, operationUuid,
                    request.getInitiator(), request.getInitiatorUser()));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library, cartridge), "services.tape.cartridge.scan.failed", cartridge.getName(), Utils.getDescription(t));
            alerter.error(t);
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, null, null, cartridge, ErrorInfoRequest.ACTION.SCAN);
            TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
            // A failure to store the failed state is only logged, so the alarm, the failed event
            // and the alert still follow.
            try {
                cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
            } catch (Throwable e) {
                alerter.error(e);
            }
            createCartridgeAlarm(stateInfo, response.getAlarm());
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryScanCartridgeFailedEvent(cartridge, operationUuid, response.getAlert(),
                    request.getInitiator(), request.getInitiatorUser()));
            // Only the alert text from the error info is thrown; the original throwable is logged
            // above.
            throw new TapeLibraryServiceException(response.getAlert());
        }
    }
}
