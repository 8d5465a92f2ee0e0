/*
 * Detaches an attached tape drive under an exclusive lock, reporting progress and raising events
 * and alarms as it goes. run takes the lock, checks the attached flag again, registers a unique
 * operation for the drive and marks it as updating. It then performs the detach, clears the
 * attached flag and sets the state to OK. On failure it either throws a busy error, returns
 * quietly, or marks the drive inaccessible, raises alarms and rethrows. The finally block runs on
 * every exit, so it can receive a null operation or null locks when the method returns or fails
 * before they are set.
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
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError223;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.event.TapeDriveDetachedEvent;
import com.company.product.services.tape.device.drive.core.event.TapeDriveUpdateStartedEvent;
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

@Component("DetachTapeDriveOperation")
public class DetachTapeDriveOperation extends AbstractTapeDriveOperation {

    public void run(DetachTapeDriveRequest request) throws TapeDriveServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // finalLocks and operation start as null, so the catch and finally blocks can tell how far
        // the method got before it failed.
        LockContainer finalLocks = null;
        Operation operation = null;
        TapeDrive drive = gr.reattach(request.getTapeDrive());
        try {

            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.detach.starts",
                    request.getInitiator(), request.isSilent(), StringUtils.toString(drive));
            finalLocks = tapeDriveService.lockExclusive(drive,
                    tapeDriveService.toLockOwner(Lang.get("services.tape.drive.detach.lock.owner")),
                    LockingConstants.LOCK_REASON.DETACH_TAPE_DEVICE);
            // The lock result is checked before any state change is made to the drive.
            LockUtils.assertLocked(finalLocks);

            // The attached flag is read again after locking. A drive that is already detached
            // returns with no events, no operation and no error.
            drive = gr.reattach(drive);
            if (!drive.getStateInfo().getAttached()) {
                return;
            }

            // A silent request passes no started event, but the listener is still used to report
            // progress.
            ProgressListener pl = getProgressListener(request.isSilent() ? null : new TapeDriveUpdateStartedEvent(drive), drive, PlatformEventConstants.TYPE.EVENT);
            pl.report(0);

            operation = new Operation(Lang.get("services.tape.drive.detach.operation", drive.getName()), pl);
            operationService.registerUnique(InventoryTypeService.toVid(drive), operation);

            tapeDriveService.setStatus(drive, StateInfo.STATUS.UPDATING);

            drive = gr.reattach(drive);
            // The detach reports into the 20 to 80 percent span, between the 0 report above and
            // the 100 report below.
            detachTapeDrive(drive, pl.withSpan(20, 80));
            // The attached flag is cleared only after the detach work succeeds, and the request's
            // detach reason is recorded with it.
            tapeDriveService.setAttached(drive, false, request.getDetachReason());

            drive = tapeDriveService.setState(drive, Stateful.STATE.OK);

            pl.report(100);

            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveDetachedEvent(drive, operation.getDurationSeconds())
                    .setTransient(request.isSilent()));

            // Every successful detach raises a warning alarm, which is transient when the request
            // is silent.
            alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError223(drive).setTransient(request.isSilent()));

            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.detach.finished",
                    request.getInitiator(), request.isSilent(),
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(drive));

            tapeCartridgeService.checkUnscannedCartridges();
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(drive), "services.tape.drive.detach.failed", Utils.getDescription(t));
            alerter.error(t);

            boolean cannotRegister = t instanceof DuplicateOperationException;
            // cannotLock is true only for a LockServiceException raised while no lock was held or
            // the locks were not granted.
            boolean cannotLock = ((finalLocks == null || finalLocks.notGranted()) && t instanceof LockServiceException);
            // If locking fails and skipOnLockFail is false, a busy error naming the drive is
            // thrown. If skipOnLockFail is true, a lock failure or a duplicate registration
            // returns quietly. A duplicate registration without that flag falls through to the
            // generic handling below.
            if (cannotLock && request.isSkipOnLockFail() == false) {
                throw new TapeDriveServiceException(Lang.get("services.tape.device.is.busy", drive.getName()));
            }
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }

            // A failed lock attempt leaves finalLocks null and a duplicate operation belongs to
            // another run, so in neither case is the drive marked inaccessible.
            if (finalLocks != null && !(t instanceof DuplicateOperationException)) {
                tapeDriveService.setState(drive, Stateful.STATE.INACCESSIBLE);
            }

            boolean silent = request.isSilent();
            AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();
            // Precedence makes this silent || (t is a TapeDriveServiceException && it is silent).
            boolean keepSilence = (silent || t instanceof TapeDriveServiceException && ((TapeDriveServiceException) t).isSilent());

            ErrorInfoResponse response = getErrorInfo(t, null, drive, null, ErrorInfoRequest.ACTION.DETACH);
            // Of the alarms returned by the lookup, only these two types are raised directly here.
            if (response.getAlarm() instanceof EventError179 || response.getAlarm() instanceof EventError184) {
                alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());
            }

            // Only the ALARM target creates a detach alarm. Any other target throws
            // FeatureNotSupportedException unless silence is kept, and in that case the method
            // goes on to throw the wrapped original failure.
            switch (preferredErrorTarget) {
            case ALARM:
                createAlarmDetach(drive, t, keepSilence);
                break;
            default:
                if (!keepSilence) {
                    throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
                }
            }

            throw new TapeDriveServiceException(t);
        } finally {
            operationService.unregister(operation);
            lockService.unlock(finalLocks);
        }
    }
}
