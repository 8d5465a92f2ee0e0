/*
 * Scans the cartridge loaded in its assigned drive as a tracked, stoppable activity. It registers
 * an operation keyed by the cartridge, raises a started event, marks the cartridge SCANNING, and
 * locks first the drive and then the cartridge. It then asks the drive plugin for drive info, runs
 * pre-scan checks and, when the cartridge has a UUID, asks the plugin to scan it and stores the
 * results. Stop checkpoints between steps abort the work by throwing. The catch block sorts
 * failures into three kinds: stop, duplicate operation, or any other error. Each kind gets its own
 * event, state update or alarm, and all of them end in a TapeDriveServiceException carrying a
 * reason. The finally block unregisters the operation and releases the locks.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * The bean name differs from the class name, so it must be looked up as
 * "DriveScanTapeCartridgeOperation".
 */
@Component("DriveScanTapeCartridgeOperation")
public class ScanTapeCartridgeOperation
    extends AbstractTapeDriveOperation
{

    public void run(ScanTapeCartridgeRequest request)
        throws TapeDriveServiceException, TapeCartridgeServiceException
    {
        // Start time for the elapsed seconds in the "finished" log. The count is truncated to
        // whole seconds.
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockContainer finalLocks = null;
        // Reattached again after locking, so the plugin works with the persisted state as read
        // under the locks.
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        // The drive is found through the cartridge's assignment. This runs outside the try, so a
        // failure here propagates as is, with no log, event or unregister.
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        // Generate UUID for activity - to create operation and track all activity for it.
        final String operationUuid = UUID.randomUUID().toString();
        // Stays null if the failure comes before construction. The finally block still passes it
        // to unregister.
        TapeActivityOperation operation = null;
        // The UUID generated above ties the started, succeeded, failed and stopped events to one
        // activity.
        try
        {
            // 1. Log "starts".
            alerter.l7info(
                Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                "services.tape.cartridge.scan.starts",
                request.getInitiator(), StringUtils.toString(cartridge));

            // The operation carries this listener, and the plugin's progress and stop callbacks
            // are later bound to the same instance, so one stop request reaches both.
            final ProgressListener progressListener = getProgressListener();
            // Register this operation and check that it is unique.
            operation = new TapeActivityOperation(
                operationUuid,
                Lang.get("services.tape.cartridge.scan.operation", cartridge.getId()),
                cartridge, TapeActivityOperation.TYPE.SCAN,
                progressListener);
            // Keyed by the cartridge's inventory id. A DuplicateOperationException here comes
            // before the SCANNING update, and the catch still resets the status to ONLINE and
            // raises a failed event.
            operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);

            // Raise activity event "Start".
            alerter.eventInfo(
                EventConstants.SOURCE.TAPE,
                new TapeDriveScanCartridgeStartedEvent(
                    cartridge, operationUuid,
                    request.getInitiator(), request.getInitiatorUser()));

            // 2. Update cartridge status to "scanning".
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            // 3. lock both
            final LockOwner lockOwner = tapeDriveService.toLockOwner(
                Lang.get("services.tape.cartridge.scan.lock.owner"));
            // One owner and one reason are shared by both lock requests, so the drive and
            // cartridge locks belong to the same scan.
            final LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE;
            // 3.1. lock drive
            final LockContainer lockDrive = tapeDriveService.lockExclusive(
                drive, lockOwner, lockReason);
            // Assigned before the assertion so the finally block releases the drive lock even if
            // the check or a later step throws.
            finalLocks = lockDrive;
            // If not all locks are granted - throw exception.
            LockUtils.assertLocked(finalLocks);
            // Checkpoint between the two lock steps, so a stop request is honoured before waiting
            // on the cartridge lock.
            checkStoppedActivity(operation);
            // 3.2. Lock cartridge.
            final LockContainer lockCartridge = tapeCartridgeService.lockExclusiveAndExceptionIfNotGranted(
                cartridge, lockOwner, lockReason, request.isBindToThread());
            // Checkpoint after the cartridge lock. The merged container built next is what the
            // finally block releases on success.
            checkStoppedActivity(operation);
            // merge locks
            finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockCartridge);
            // If not all locks are granted - throw exception.
            LockUtils.assertLocked(finalLocks);
            // Reattach the cartridge (final step before plugin).
            cartridge = gr.reattach(request.getTapeCartridge());

            // 4. Scan:
            // 4.1. Collect required information for drive, cartridge
            final TapeDriveService pluginService = tapeDrivePluginService
                .getPluginTapeDriveService(drive.getId());
            // Get some info for drive.
            final GetDriveInfoRequest infoRequest = new GetDriveInfoRequest();
            // The request and response around getDriveInfo are logged for diagnosis.
            alerter.l7info(
                Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                "services.tape.drive.get.drive.info.requests",
                StringUtils.toString(infoRequest));
            // The cartridge reported in this response is handed to the pre-scan checks below.
            final GetDriveInfoResponse infoResponse = pluginService.getDriveInfo(infoRequest);
            alerter.l7info(
                Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                "services.tape.drive.get.drive.info.response",
                StringUtils.toString(infoResponse));
            // Checkpoint after the plugin query and before the pre-scan checks can change the
            // cartridge.
            checkStoppedActivity(operation);
            // Do pre checks before scanning.
            cartridge = tapeCartridgeDiscoverService.checkAndUpdateBeforeScanning(
                drive, drive, cartridge, infoResponse.getCartridge());
            // The pre-checks may leave the cartridge without a UUID. In that case no plugin scan
            // runs, the scan is recorded as finished with no results, and the succeeded event is
            // still raised.
            if (cartridge.getUuid() != null)
            {
                // 4.2 Scan step.
                // Execute "scan" for tape drive.
                final ScanCartridgeRequest scanRequest = new ScanCartridgeRequest(cartridge.getUuid());
                // Prepare PL and StopChecker.
                final ProgressListener pluginPl = progressListener.withSpan(0, 100);
                // withSpan(0, 100) maps the plugin's progress onto the listener's full range. The
                // method references adapt the listener to the request's callback types.
                scanRequest.setProgressListener(pluginPl::report);
                // The plugin can poll the same stop flag that the checkpoints use while the long
                // scan runs.
                scanRequest.setStopCheckCallback(progressListener::isStopped);
                // Post debug info.
                alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                    "services.tape.cartridge.scan.requests",
                    StringUtils.toString(scanRequest));
                // The scan response supplies both the cartridge data and the backup objects stored
                // in step 5.
                final ScanCartridgeResponse scanResponse = pluginService.scanCartridge(scanRequest);
                // Post debug info.
                alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                    "services.tape.cartridge.scan.response",
                    String.valueOf(scanResponse));

                // A stop request that arrives during the plugin scan throws here, before any
                // results are saved.
                checkStoppedActivity(operation);

                // 5. Update the cartridge with the scan results.
                cartridge = tapeCartridgeService.updateOnScanFinished(
                    cartridge, scanResponse.getCartridge(), scanResponse.getBackupObjects(), true);
            }
            else
            {
                // No cartridge UUID - cancel the scan.
                alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                    "services.tape.cartridge.scan.cancel",
                    StringUtils.toString(cartridge));
                // Null results with the false flag record a finished scan that found nothing.
                cartridge = tapeCartridgeService.updateOnScanFinished(
                    cartridge, null, null, false);
            }
            // Raise activity event "Succeeded".
            alerter.eventInfo(
                EventConstants.SOURCE.TAPE,
                new TapeDriveScanCartridgeSucceededEvent(
                    cartridge, operationUuid,
                    request.getInitiator(), request.getInitiatorUser()));
            // Finish log
            alerter.l7info(
                Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                "services.tape.cartridge.scan.finished",
                CommonUtils.getNoneOnEmptyName(cartridge),
                Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                StringUtils.toString(cartridge));
        }
        catch (Throwable t)
        {
            // The cartridge variable holds whatever the last successful step returned, so the log
            // names its latest known state.
            alerter.l7error(
                Options.prefixedBy(new Identifiable[]{drive, cartridge}),
                "services.tape.cartridge.scan.failed",
                CommonUtils.getNoneOnEmptyName(cartridge),
                Utils.getDescription(t));
            // Duplicate and stop cases reset the status because nothing else below would clear
            // SCANNING. Other failures rely on updateOnFailedAction instead.
            alerter.error(t);
            // Set status "ONLINE" for cartridge (if other, e.g. "scanning" will be for ever).
            if (t instanceof DuplicateOperationException ||
                t instanceof StoppedTapeOperationException || t instanceof StoppedActionException)
            {
                cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            }
            // Each of the three branches below overwrites this value, so the thrown message always
            // comes from one of them.
            String failedReason = "";
            // The stopped event takes its cartridge and UUID from the registered operation rather
            // than from the local variables.
            if (t instanceof StoppedTapeOperationException || t instanceof StoppedActionException)
            {
                // Stopped at one of the checkpoints or in the plugin.
                final TapeDriveScanCartridgeStoppedEvent stoppedEvent = new TapeDriveScanCartridgeStoppedEvent(
                    operation.getTapeCartridge(), operation.getUuid(),
                    request.getInitiator(), request.getInitiatorUser());
                // The stopped event's title becomes the message of the rethrown exception.
                failedReason = stoppedEvent.getTitle();
                alerter.eventInfo(EventConstants.SOURCE.TAPE, stoppedEvent);
            }
            else if (t instanceof DuplicateOperationException)
            {
                // Raise activity event "failed", do not update cartridge state.
                failedReason = Utils.getDescription(t);
                // Duplicates get neither error info nor an alarm, and the cartridge state info is
                // left unchanged.
                alerter.eventInfo(
                    EventConstants.SOURCE.TAPE,
                    new TapeDriveScanCartridgeFailedEvent(
                        cartridge, operationUuid, failedReason,
                        request.getInitiator(), request.getInitiatorUser()));
            }
            else
            {
                // 1. Collect error info.
                final ErrorInfoResponse response = getErrorInfo(
                    t, null, drive, cartridge, ErrorInfoRequest.ACTION.SCAN);
                // The user-facing reason is the alert text that error-info collection produces.
                failedReason = response.getAlert();
                // 2. Get the general state for the error.
                final TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
                // 2.1. Push (state, error) to cartridge (except for a different cartridge identifier).
                if (!(t instanceof TapeCartridgeDiffIdentifierException))
                {
                    // Skipped for a TapeCartridgeDiffIdentifierException, where the state info is
                    // not pushed. The alarm and the failed event are still raised in that case.
                    cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
                }
                // 2.2. Create alarm
                createCartridgeAlarm(stateInfo, response.getAlarm());
                // Raise activity event "Failed".
                alerter.eventInfo(
                    EventConstants.SOURCE.TAPE,
                    new TapeDriveScanCartridgeFailedEvent(
                        cartridge, operationUuid, failedReason,
                        request.getInitiator(), request.getInitiatorUser()));
            }
            // Rethrow as a service exception.
            throw new TapeDriveServiceException(failedReason);
        }
        finally
        {
            // Unregister operation - always, even 'null'.
            operationService.unregister(operation);
            // Release the locks.
            lockService.unlock(finalLocks);
        }
    }

}
