/*
 * Removes a tape drive while holding an exclusive lock on it. It clears the drive's alarms, tries
 * to detach the drive if it is attached, deletes it, raises a removed event, logs the elapsed time
 * and then has the cartridge service check for unscanned cartridges. A failed detach is logged but
 * does not stop the removal. Any other failure is logged and rethrown as
 * TapeDriveServiceException, either as a "busy" message or together with a remove-failed alarm.
 * The finally block releases whatever locks were taken.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.core.event.TapeDeviceRemovedEvent;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.RemoveTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.event.TapeDriveRemoveFailedAlarm;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under this name. Fields used below, such as gr, alerter and
 * lockService, are not declared here, so they come through the superclass.
 */
@Component("RemoveTapeDriveOperation")
public class RemoveTapeDriveOperation
    extends AbstractTapeDriveOperation
{

    /* **************************************** *
     *                Methods                   *
     * **************************************** */

    public void run(RemoveTapeDriveRequest request)
        throws TapeDriveServiceException, TapeCartridgeServiceException
    {
        // Start time for the "finished" log. Seconds.secondsBetween truncates, so a run of 2.9 s
        // is logged as 2.
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Stays null if lockExclusive throws. The catch block tests this to recognise a lock
        // failure, and the finally block passes it to unlock even when it is null.
        LockContainer finalLocks = null;
        // Loaded before the try, so both the "starts" log and the catch block have a drive to name
        // even when locking fails.
        TapeDrive tapeDrive = gr.reattach(request.getTapeDrive());
        try
        {
            // Log "starts".
            alerter.l7info(
                Options.prefixedBy(new Identifiable[]{tapeDrive}),
                "services.tape.drive.remove.starts",
                request.getInitiator(), request.isSilent());

            // Exclusive locks.
            finalLocks = tapeDriveService.lockExclusive(
                tapeDrive,
                tapeDriveService.toLockOwner(Lang.get("services.tape.drive.remove.lock.owner")),
                LockingConstants.LOCK_REASON.DELETE_TAPE_DEVICE);
            // The drive is reattached right after this check, so the steps below see its state as
            // read under the lock rather than the copy loaded before waiting for it.
            LockUtils.assertLocked(finalLocks);
            tapeDrive = gr.reattach(request.getTapeDrive());

            // 1.1 Remove alerts for this tape drive.
            alerter.clearAlarmsForItem(tapeDrive);

            // 1.2 If tape drive is attached: try to detach tape drive.
            final boolean doDetach = tapeDrive.getStateInfo().getAttached();
            // The attached flag is read from the reattached drive's state info, so detach is
            // attempted only for a drive recorded as attached.
            if (doDetach)
            {
                try
                {
                    // A null second argument is passed to detachTapeDrive here.
                    detachTapeDrive(tapeDrive, null);
                }
                catch (Throwable t)
                {
                    // Log a failed "detach" operation.
                    alerter.error(t);
                    // The throwable is swallowed after logging, so removal continues even when the
                    // drive could not be detached.
                    alerter.l7info(
                        Options.prefixedBy(new Identifiable[]{tapeDrive}),
                        "services.tape.drive.remove.detach.failed",
                        Utils.getMessage(t));
                }
            }

            // 2. Remove the tape drive as object.
            tapeDrive = gr.reattach(tapeDrive);
            // The drive was reattached just before this call because detaching may have changed
            // the persisted entity.
            tapeDriveService.remove(tapeDrive);

            // 2.1. Raise the event (Tape Drive Remove).
            alerter.eventInfo(
                EventConstants.SOURCE.TAPE,
                new TapeDeviceRemovedEvent(tapeDrive, authenticationService.getLoggedUser().getName()));

            // 3. Log "finished".
            alerter.l7info(
                Options.prefixedBy(new Identifiable[]{tapeDrive}),
                "services.tape.drive.remove.finished",
                request.getInitiator(), request.isSilent(),
                Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds());

            // 4. Check and start "scan media" if required.
            tapeCartridgeService.checkUnscannedCartridges();
        }
        catch (Throwable t)
        {
            alerter.l7error(
                Options.prefixedBy(new Identifiable[]{tapeDrive}),
                "services.tape.drive.remove.failed",
                Utils.getDescription(t));
            alerter.error(t);
            // True only for a LockServiceException raised while no lock container exists yet or
            // its locks are not granted. A LockServiceException after a granted lock falls through
            // to the alarm branch instead.
            final boolean cannotLock = (finalLocks == null || finalLocks.notGranted()) && t instanceof LockServiceException;
            // If locking fails and skipOnLockFail is false, only the "busy" exception is thrown.
            // If skipOnLockFail is true, the same failure raises the alarm and the wrapped
            // exception.
            if (cannotLock && !request.isSkipOnLockFail())
            {
                throw new TapeDriveServiceException(Lang.get(
                    "services.tape.device.is.busy", tapeDrive.getName()));
            }
            else
            {
                // The alarm is marked transient when the request is silent.
                alerter.alarmWarning(
                    EventConstants.SOURCE.TAPE,
                    new TapeDriveRemoveFailedAlarm(tapeDrive, Utils.getMessage(t)).setTransient(request.isSilent()));
                throw new TapeDriveServiceException(t);
            }
        }
        finally
        {
            // Runs on both success and failure.
            lockService.unlock(finalLocks);
        }
    }

}
