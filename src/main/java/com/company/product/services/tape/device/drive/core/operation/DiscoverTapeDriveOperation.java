/*
 * Refreshes one tape drive from its device under an exclusive lock. Before locking, it backs off
 * if a job run holds the drive and the request is not part of a job. It then locks the drive,
 * checks that it is attached unless told to ignore that, registers a unique operation and rejects
 * duplicated drives. Discovery runs in the 10 to 80 percent progress span, after which the state
 * is set to OK and the drive's alarms are cleared. A failure leads to a busy error, a quiet
 * return, or an inaccessible state with an alarm. The finally block resolves non-device
 * references, unregisters the operation and releases the locks on every exit.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.event.TapeDriveUpdateFailedAlarm;
import com.company.product.services.tape.device.drive.core.event.TapeDriveUpdateStartedEvent;
import com.company.product.services.tape.device.drive.core.event.TapeDriveUpdatedEvent;
import com.company.product.services.tape.device.drive.core.exception.TapeDriveDetachedException;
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

@Component("DiscoverTapeDriveOperation")
public class DiscoverTapeDriveOperation extends AbstractTapeDriveOperation {

    public void run(DiscoverTapeDriveRequest request) throws TapeDriveServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        TapeDrive drive = gr.reattach(request.getTapeDrive());
        LockContainer finalLocks = null;
        Operation operation = null;
        try {
            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.discovery.starts",
                    request.getInitiator(), request.isSilent(), request.isIgnoreDetached(),
                    request.isSkipOnLockFail(), request.isSkipLocking(), StringUtils.toString(drive));

            // A discovery that is not part of a job does not wait on a drive that a job run holds;
            // it logs the job reason and returns before locking.
            if (request.getJob() == null && LockUtils.isLockedByJobRun(lockService.getLockedStatus(drive))) {
                alerter.l7info("services.tape.drive.discovery.skipped",
                        Lang.get("services.tape.reason.job.running"));
                return;
            }

            finalLocks = tapeDriveService.lockExclusive(drive,
                    tapeDriveService.toLockOwner(Lang.get("services.tape.drive.discovery.lock.owner")),
                    LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE);

            // After locking, a request that is neither from a user nor part of a job, and whose
            // locks were not all granted, returns quietly when the drive is held by a job run or
            // by cartridge scanning. For example, a background refresh during a cartridge scan
            // logs the scanning reason and stops.
            if (request.getJob() == null && (!request.isUserInitiator()) && !finalLocks.areAllGranted()) {
                String reason;
                if (LockUtils.isLockedByJobRun(lockService.getLockedStatus(drive))) {
                    reason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(drive))
                            ? Lang.get("services.tape.reason.job.running") : Lang.get("services.tape.reason.cartridge.scanning");

                    alerter.info(Lang.get("services.tape.drive.discovery.skipped", reason));
                    return;
                }
                if (TapeCartridgeService.isLockedByTapeScanning(lockService.getLockedStatus(drive))) {
                    reason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(drive))
                            ? Lang.get("services.tape.reason.job.running") : Lang.get("services.tape.reason.cartridge.scanning");

                    alerter.info(Lang.get("services.tape.drive.discovery.skipped", reason));
                    return;
                }
            }

            // User requests and job requests always reach this lock check, whatever the grant
            // result was.
            LockUtils.assertLocked(finalLocks);

            drive = gr.reattach(request.getTapeDrive());
            // When ignoreDetached is set, detached drives are discovered as well. Otherwise a
            // TapeDriveDetachedException is thrown and is handled by the catch block.
            if (!request.isIgnoreDetached() && !drive.getStateInfo().getAttached()) {
                throw new TapeDriveDetachedException(Lang.get("services.tape.drive.is.detached"));
            }

            ProgressListener pl = getProgressListener(request.isSilent() ? null : new TapeDriveUpdateStartedEvent(drive), drive, PlatformEventConstants.TYPE.EVENT);
            pl.report(0);

            operation = new Operation(Lang.get("services.tape.drive.discovery.operation", drive.getName()), pl);

            // Registration comes before the duplicate check, so a duplicated drive still has its
            // operation removed in the finally block.
            operationService.registerUnique(InventoryTypeService.toVid(drive), operation);

            if (tapeDriveService.isDuplicated(drive)) {
                throw new TapeDriveDuplicateException(Lang.get("services.tape.drive.attach.duplication"));
            }

            // The drive shows as updating from this point until the OK state is set or the catch
            // block marks it inaccessible.
            tapeDriveService.setStatus(drive, StateInfo.STATUS.UPDATING);

            drive = gr.reattach(request.getTapeDrive());

            pl.report(10);

            // Progress moves from 10, through the 10 to 80 span used by the discovery itself, then
            // to 100.
            discoverTapeDrive(drive, pl.withSpan(10, 80));

            drive = tapeDriveService.setState(drive, Stateful.STATE.OK);

            pl.report(100);

            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveUpdatedEvent(drive,
                    operation.getDurationSeconds()).setTransient(request.isSilent()));

            alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.discovery.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(drive));

            tapeCartridgeService.checkUnscannedCartridges();

            // Alarms tied to this drive under the standalone drive type are cleared only after a
            // successful discovery.
            alerter.clearAlarmsByLRParam(drive.getId(), ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(drive), "services.tape.drive.discovery.failed", Utils.getDescription(t));
            alerter.error(t);

            boolean cannotRegister = t instanceof DuplicateOperationException;
            // cannotLock is true only for a LockServiceException raised while no lock was held or
            // the locks were not granted.
            boolean cannotLock = (finalLocks == null || finalLocks.notGranted()) && t instanceof LockServiceException;

            // A lock failure is reported as a busy drive unless the request may skip it or belongs
            // to a job. Other lock and registration failures return without error and leave the
            // drive state unchanged.
            if (cannotLock && !request.isSkipOnLockFail() && request.getJob() == null) {
                throw new TapeDriveServiceException(Lang.get("services.tape.device.is.busy", drive.getName()));
            }
            if (cannotRegister || cannotLock) {
                return;
            }

            // Every other failure marks the drive inaccessible, including a detached or duplicated
            // drive and failures from the discovery itself.
            tapeDriveService.setState(drive, Stateful.STATE.INACCESSIBLE);

            // The lookup is given the request's job and the REFRESH action to choose an alarm and
            // alert text.
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, null, ErrorInfoRequest.ACTION.REFRESH);
            // These seven alarm types are raised as returned. Any other result is replaced by a
            // generic update-failed alarm that carries the lookup's alert and is transient when
            // the request is silent.
            if (response.getAlarm() instanceof EventError179
                    || response.getAlarm() instanceof EventError184
                    || response.getAlarm() instanceof EventError178
                    || response.getAlarm() instanceof EventError216
                    || response.getAlarm() instanceof EventError217
                    || response.getAlarm() instanceof EventError228
                    || response.getAlarm() instanceof EventError257) {
                alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());

            } else {
                alerter.alarmError(EventConstants.SOURCE.TAPE, new TapeDriveUpdateFailedAlarm(drive, response.getAlert())
                        .setTransient(request.isSilent()));
            }

            throw new TapeDriveServiceException(t);
        } finally {
            // These cleanup calls run on every exit, including the early skips, where operation
            // and finalLocks may still be null.
            tapeCartridgeService.resolveNonDeviceRef();
            operationService.unregister(operation);
            lockService.unlock(finalLocks);
        }
    }
}
