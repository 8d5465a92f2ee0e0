/*
 * Detaches a tape library while holding an exclusive lock. The library moves from UPDATING to OK,
 * with progress reported at 0, 20, 80 and 100, and the detach ends by raising a detached event and
 * a warning alarm. If the library is already detached once the lock is held, the method returns
 * without changing anything. Lock and duplicate-registration failures are either swallowed or
 * turned into a busy error, depending on skipOnLockFail. Other failures mark the library
 * INACCESSIBLE, raise alarms by the preferred error target and are rethrown wrapped. The finally
 * block runs on every exit, including the early returns, and receives null for any operation or
 * lock never obtained.
 */
package com.company.product.services.tape.device.library.core.operation;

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
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.TapeLibraryDetachedEvent;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateStartedEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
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

@Component(DetachTapeLibraryOperation.NAME)
public class DetachTapeLibraryOperation extends AbstractTapeLibraryOperation {

    /**
     * Executes the detach of a tape library.
     *
     * @param request the request signaling the tape library and the method of detach.
     * @throws TapeLibraryServiceException
     */
    public void run(final DetachTapeLibraryRequest request) throws TapeLibraryServiceException {

        TapeLibrary library;
        LockContainer locks = null;
        Operation operation = null;
        // Reattached outside the try, so the catch and finally blocks always have a library to log
        // and clean up; a failure in this call propagates without any cleanup.
        library = gr.reattach(request.getTapeLibrary());

        try {
            final DateTime startDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.starts",//
                    new Object[]{request.getInitiator(), request.isSilent(), StringUtils.toString(library)});

            // The catch treats a LockServiceException with missing or ungranted locks as a busy
            // library, not as a device failure.
            locks = tapeLibraryOperationService.lockExclusive(library, //
                    tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.detach.lock.owner")), //
                    LockingConstants.LOCK_REASON.DETACH);
            final LockContainer finalLocks = locks;
            LockUtils.assertLocked(finalLocks);

            // Reattached again after locking, so the attached check sees the state as it is under
            // the exclusive lock.
            library = gr.reattach(library);
            // already detached, nothing to do
            if (!library.getStateInfo().getAttached()) {
                return;
            }

            final ProgressListener pl;
            // A silent request passes no start event to the progress listener.
            pl = getProgressListener(request.isSilent() ? //
                    null : new TapeLibraryUpdateStartedEvent(library), library, PlatformEventConstants.TYPE.EVENT);
            pl.report(0);

            operation = new Operation(//
                    Lang.get("services.tape.library.detach.operation", library.getName()), pl);
            // A DuplicateOperationException from this registration is handled in the catch: it is
            // skipped when skipOnLockFail is set and otherwise falls through to the error path.
            operationService.registerUnique(InventoryTypeService.toVid(library), operation);

            tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);

            pl.report(20);
            detachTapeLibrary(library, pl);

            // Marked detached, with the request's reason, only after detachTapeLibrary returned
            // normally.
            tapeLibraryService.setAttached(library, false, request.getDetachReason());

            pl.report(80);
            tapeLibraryService.setState(library, Stateful.STATE.OK);
            // Reattached so the detached event below carries the library as it is after the OK
            // state was stored.
            library = gr.reattach(library);

            pl.report(100);

            alerter.eventInfo( //
                    EventConstants.SOURCE.TAPE, //
                    new TapeLibraryDetachedEvent( //
                            library, operation.getDurationSeconds() //
                    ).setTransient(request.isSilent()) //
            );

            // Every successful detach also raises this warning alarm, made transient for silent
            // requests.
            alerter.alarmWarning( //
                    EventConstants.SOURCE.TAPE, //
                    new EventError223(library).setTransient(request.isSilent()) //
            );

            alerter.l7info( //
                    Options.prefixedBy(library), //
                    "services.tape.library.detach.finished", //
                    new Object[]{ //
                            request.getInitiator(), //
                            request.isSilent(), //
                            Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), //
                            library});

            tapeCartridgeService.checkUnscannedCartridges();

        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(library), //
                    "services.tape.library.detach.failed", Utils.getDescription(t));
            alerter.error(t);

            final boolean cannotRegister = t instanceof DuplicateOperationException;
            if (cannotRegister && request.isSkipOnLockFail()) {
                return;
            }

            // Both parts must hold. For example, if lockExclusive throws a LockServiceException,
            // locks stays null and the call either throws the busy error or returns quietly.
            final boolean cannotLock = (locks == null || locks.notGranted()) && (t instanceof LockServiceException);
            if (cannotLock) {
                if (!request.isSkipOnLockFail()) {
                    throw new TapeLibraryServiceException(Lang.get("services.tape.device.is.busy", library.getName()));
                } else {
                    return;
                }
            }

            // The state is changed only once locks exist and the failure is not a duplicate
            // registration, so errors before locking leave the library's state as it was.
            if (locks != null && !(t instanceof DuplicateOperationException)) {
                tapeLibraryService.setState(library, Stateful.STATE.INACCESSIBLE);
            }

            final ErrorInfoResponse response;
            final boolean silent = request.isSilent();
            final AbstractRequest.ERROR_TARGET target = request.getPreferredErrorTarget();
            response = getErrorInfo(t, null, library, null, null, null, ErrorInfoRequest.ACTION.DETACH);

            // Only the 179 and 184 alarms from the error info are raised here; any other alarm
            // handling is left to createAlarmDetach.
            if (response.getAlarm() instanceof EventError179 //
                    || response.getAlarm() instanceof EventError184) {
                alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());
            }

            // A silent wrapped TapeLibraryServiceException suppresses the unsupported-target error
            // below, just as a silent request does.
            final boolean finalSilent = silent
                    || (t instanceof TapeLibraryServiceException && ((TapeLibraryServiceException) t).isSilent());

            // Only the ALARM target is handled. Any other target throws
            // FeatureNotSupportedException unless the failure is silent, in which case execution
            // reaches the wrapped rethrow.
            switch (target) {
                case ALARM:
                    createAlarmDetach(library, t, finalSilent);
                    break;
                default:
                    if (!finalSilent) {
                        throw new FeatureNotSupportedException("unknown error target " + target);
                    }
            }

            throw new TapeLibraryServiceException(t);

        } finally {
            // Cleanup order is: release the operation slot, then the locks, then the library's
            // queued operation.
            operationService.unregister(operation);
            lockService.unlock(locks);
            tapeLibraryOperationService.removeQueueOperation(library);
        }
    }

    /*package*/ static final String NAME = "DetachTapeLibraryOperation";
}
