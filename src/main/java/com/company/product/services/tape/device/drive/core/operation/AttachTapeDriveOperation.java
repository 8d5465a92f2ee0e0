/*
 * Attaches one tape drive under an exclusive lock and records the outcome in its state. A drive
 * that is already attached without critical changes is only set to OK. Otherwise a unique
 * operation is registered, duplicated drives are rejected, the drive is marked updating, detached
 * as far as possible, and then attached with its cartridge matched through the inherited helpers.
 * On failure, the request's lock-skip, silence and error-target settings decide between returning
 * quietly, throwing a busy error, or setting an inaccessible state and raising an alert or alarm
 * before rethrowing. The finally block unregisters the operation and releases the locks on every
 * exit.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.event.TapeDriveAttachedEvent;
import com.company.product.services.tape.device.drive.core.event.TapeDriveUpdateStartedEvent;
import com.company.product.services.tape.device.drive.core.exception.TapeDriveDuplicateException;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("AttachTapeDriveOperation")
public class AttachTapeDriveOperation extends AbstractTapeDriveOperation {

    public void run(AttachTapeDriveRequest request) throws TapeDriveServiceException {
        // The start time is used for the duration written to the finish log.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();

        LockContainer finalLocks = null;
        Operation operation = null;
        TapeDrive drive = gr.reattach(request.getTapeDrive());
        // ATTACH stays in effect for errors raised before the change status switch below.
        ErrorInfoRequest.ACTION action = ErrorInfoRequest.ACTION.ATTACH;

        try {
            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.attach.start", request.getInitiator(),
                    request.isSilent(), drive.getStateInfo().getChangeStatus(), StringUtils.toString(drive));
            // finalLocks is assigned before assertLocked, so the catch can tell a refused lock
            // (notGranted) from a failure after locking.
            finalLocks = tapeDriveService.lockExclusive(drive, tapeDriveService.toLockOwner(Lang.get("services.tape.drive.attach.lock.owner")),
                    LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE);
            LockUtils.assertLocked(finalLocks);

            drive = gr.reattach(drive);
            // Already attached with no critical changes: only the state is set to OK. The finally
            // block still runs, with operation still null.
            if (drive.getStateInfo().getAttached() && !drive.areCriticalChanges()) {
                tapeDriveService.setState(drive, Stateful.STATE.OK);
                return;
            }

            // A silent request gives the progress listener no started event.
            final ProgressListener pl = getProgressListener(request.isSilent() ? null : new TapeDriveUpdateStartedEvent(drive), drive, PlatformEventConstants.TYPE.EVENT);
            pl.report(0);

            operation = new Operation(
                    Lang.get("services.tape.drive.attach.operation", drive.getName()), pl);
            // A DuplicateOperationException here sets cannotRegister in the catch and also keeps
            // the INACCESSIBLE step from running.
            operationService.registerUnique(InventoryTypeService.toVid(drive), operation);

            if (tapeDriveService.isDuplicated(drive)) {
                throw new TapeDriveDuplicateException(Lang.get("services.tape.drive.attach.duplication"));
            }

            // UPDATING is set only after locking, registration and the duplicate check succeed.
            tapeDriveService.setStatus(drive, StateInfo.STATUS.UPDATING);

            drive = gr.reattach(drive);

            try {
                // Detaches first to reset the drive; a failure is only logged so the attach still
                // runs, and null turns off detach progress.
                detachTapeDrive(drive, null);
            } catch (Throwable t) {
                alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.detach.failed2", Utils.getMessage(t));
            }

            pl.report(20);

            // Change status picks the error-info action: create or recreate pending gives CREATE,
            // change pending gives EDIT, and none gives ATTACH. Any other status throws, and the
            // catch then still uses ATTACH.
            switch (drive.getStateInfo().getChangeStatus()) {
                case CREATE_PENDING:
                case RECREATE_PENDING:
                    action = ErrorInfoRequest.ACTION.CREATE;
                    break;
                case CHANGE_PENDING:
                    action = ErrorInfoRequest.ACTION.EDIT;
                    break;
                case NONE:
                    action = ErrorInfoRequest.ACTION.ATTACH;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported status " + drive.getStateInfo().getChangeStatus());
            }

            // The attach helper's own reports of 30, 90 and 100 go to a listener spanning 20 to 80
            // of the operation's progress.
            attachTapeDrive(drive, pl.withSpan(20, 80), request.isUseDesiredValues());

            drive = tapeDriveService.updateAfterAttachSuccessfully(drive);

            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveAttachedEvent(drive, operation.getDurationSeconds())
                    .setTransient(request.isSilent()));

            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.attach.finish",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(drive));

            //resolve potential unscanned cartridges
            tapeCartridgeService.checkUnscannedCartridges();

            pl.report(100);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(drive), "services.tape.drive.attach.failed", Utils.getDescription(t));
            alerter.error(t);
            // cannotLock needs both a missing or refused lock and a LockServiceException; either
            // condition alone is not enough.
            boolean cannotRegister = (t instanceof DuplicateOperationException);
            boolean cannotLock = (finalLocks == null || finalLocks.notGranted()) && (t instanceof LockServiceException);
            // For a drive still being created, cartridges are removed using the drive from the
            // request, whatever the error, and before the skip and busy decisions.
            if (StateInfo.CHANGE_STATUS.CREATE_PENDING == drive.getStateInfo().getChangeStatus() || StateInfo.CHANGE_STATUS.RECREATE_PENDING == drive.getStateInfo().getChangeStatus()) {
                tapeDriveService.removeCartridgesOnAddingFailed(request.getTapeDrive());
            }

            // A lock failure without skip becomes a busy error. With skip, a lock or registration
            // failure returns quietly and leaves the drive state as it was, while finally still
            // cleans up. A registration failure without skip falls through to the steps below.
            if (cannotLock && !request.isSkipOnLockFail()) {
                throw new TapeDriveServiceException(Lang.get("services.tape.device.is.busy", drive.getName()));
            } else if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                //skip without changing drive's state
                return;
            }

            // A null finalLocks means this run never locked the drive, so its state is left alone.
            if (finalLocks != null && !(t instanceof DuplicateOperationException)) {//locked target
                tapeDriveService.setState(drive, Stateful.STATE.INACCESSIBLE);
            }

            StateInfo.CHANGE_STATUS changeStatus = drive.getStateInfo().getChangeStatus();
            boolean silent = request.isSilent();
            AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();

            // Silence comes from the request or from a silent TapeDriveServiceException.
            boolean keepSilence = silent || t instanceof TapeDriveServiceException && ((TapeDriveServiceException) t).isSilent();
            final ErrorInfoResponse response = getErrorInfo(t, null, drive, null, action);
            // ALERT adds an alert unless silent; ALARM always calls createAlarmAttach and passes
            // the silence flag. Any other target throws FeatureNotSupportedException unless
            // silent, which replaces the wrapped rethrow below.
            switch (preferredErrorTarget) {
                case ALERT:
                    if (!keepSilence) {
                        createAlert(drive, changeStatus, response.getAlert());
                    }
                    break;
                case ALARM:
                    createAlarmAttach(drive, response.getReasonText(), keepSilence);
                    break;
                default:
                    if (!keepSilence) {
                        throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
                    }
            }
            // Every failure that gets this far reaches the caller wrapped in
            // TapeDriveServiceException.
            throw new TapeDriveServiceException(t);
        } finally {
            // Runs on every exit, including the early OK return and the quiet skips, so unregister
            // and unlock can receive null when registration or locking never happened.
            tapeCartridgeService.resolveNonDeviceRef();
            operationService.unregister(operation);

            lockService.unlock(finalLocks);
        }
    }
}
