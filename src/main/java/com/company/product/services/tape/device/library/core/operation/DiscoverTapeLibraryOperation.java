/*
 * Refreshes a tape library's inventory by full or partial discovery, falling back to partial when
 * canDoFullRefresh refuses a full one. A full discovery takes an exclusive lock and a partial one
 * a shared lock, then discoverTapeLibrary runs with progress spanning 10 to 90. A request not
 * started by a user, whose locks are not all granted, is skipped quietly when a job run or a tape
 * scan holds the library. On success the library's alarms are cleared, its state becomes OK,
 * unscanned cartridges are checked and an updated event is raised. Other failures mark the library
 * INACCESSIBLE, raise either the error's own alarm or a generic update-failed alarm, and rethrow.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError218;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError231;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.EventError211;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateFailedAlarm;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateStartedEvent;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdatedEvent;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDetachedException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDuplicateException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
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

@Component(DiscoverTapeLibraryOperation.NAME)
public class DiscoverTapeLibraryOperation extends AbstractTapeLibraryOperation {

    /**
     * Executes the tape library discovery.
     *
     * @param request the request signaling the tape library and the method of discovery.
     * @throws TapeLibraryServiceException
     * @throws TapeCartridgeServiceException
     */
    public void run(final DiscoverTapeLibraryRequest request)//
            throws TapeLibraryServiceException, TapeCartridgeServiceException {

        // Reattached outside the try, so a failure here skips the catch and finally blocks.
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        LockContainer locks = null;
        Operation operation = null;

        try {

            final DateTime startDate = DatetimeUtils.getCurrentDatetime();

            alerter.l7info(Options.prefixedBy(library),//
                    "services.tape.library.discovery.starts",//
                    new Object[]{request.getType(), //
                            request.getInitiator(), //
                            StringUtils.toString(library)});

            boolean isFullDiscover = DiscoverTapeLibraryRequest.TYPE.FULL == request.getType();
            // A requested full discovery that the library cannot do now is downgraded to partial
            // and logged, so it takes the shared lock below.
            if (isFullDiscover && !tapeLibraryOperationService.canDoFullRefresh(library)) {
                alerter.l7info(Options.prefixedBy(library), //
                        "services.tape.library.discovery.change.refresh.type");
                isFullDiscover = false;
            }

            if (isFullDiscover) {
                locks = tapeLibraryOperationService.lockExclusive(library, //
                        tapeLibraryOperationService.toLockOwner(//
                                Lang.get("services.tape.library.discovery.lock.owner")), //
                        LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE);

                // Only the exclusive path asserts at once; the shared path first runs the skip
                // checks and asserts later.
                LockUtils.assertLocked(locks);
            } else {
                locks = tapeLibraryOperationService.lockShared(library, //
                        tapeLibraryOperationService.toLockOwner(//
                                Lang.get("services.tape.library.discovery.lock.owner")), //
                        LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE);
            }

            String reason;

            // The skip checks apply only to requests not started by a user whose locks were partly
            // refused; user requests go straight to the assertion.
            if (!request.isUserInitiator() && !locks.areAllGranted()) {

                // Reached when a job run holds the library; the reason comes from a fresh status
                // query, which picks the job-running text when the job still holds it.
                if (LockUtils.isLockedByJobRun(lockService.getLockedStatus(library))) {

                    reason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(library)) //
                            ? Lang.get("services.tape.reason.job.running") //
                            : Lang.get("services.tape.reason.cartridge.scanning");

                    alerter.info(Lang.get("services.tape.library.discovery.skipped", reason));
                    return;
                }

                // Reached when a tape scan holds the library and the job check above did not
                // return; the reason again comes from a fresh status query.
                if (TapeCartridgeService.isLockedByTapeScanning(lockService.getLockedStatus(library))) {

                    reason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(library)) //
                            ? Lang.get("services.tape.reason.job.running") //
                            : Lang.get("services.tape.reason.cartridge.scanning");

                    alerter.info(Lang.get("services.tape.library.discovery.skipped", reason));
                    return;
                }
            }

            // A non-user request refused by some other holder, or any user request without all
            // locks, fails here. A LockServiceException on that path is swallowed by the catch.
            LockUtils.assertLocked(locks);

            library = gr.reattach(library);

            // A detached library is an error unless the request sets ignoreDetached.
            if (!request.isIgnoreDetached() //
                    && !library.getStateInfo().getAttached()) {
                throw new TapeLibraryDetachedException(Lang.get("services.tape.library.is.detached"));
            }

            final ProgressListener pl;
            pl = getProgressListener(request.isSilent() ? //
                    null : new TapeLibraryUpdateStartedEvent(library), library, PlatformEventConstants.TYPE.EVENT);
            pl.report(0);

            operation = new Operation(//
                    Lang.get("services.tape.library.discover.operation", library.getName()), pl);
            operationService.registerUnique(InventoryTypeService.toVid(library), operation);

            // Checked after registration, so a duplicate library goes through the full failure
            // path and is marked INACCESSIBLE.
            if (tapeLibraryService.isDuplicated(library)) {
                throw new TapeLibraryDuplicateException(Lang.get("services.tape.library.duplication"));
            }

            tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);
            library = gr.reattach(library);

            pl.report(10);

            // The sub-task gets the 10 to 90 span, between the reports of 10 and 100.
            discoverTapeLibrary(library,//
                    isFullDiscover, //
                    pl.withSpan(10, 90));

            // Earlier alarms for this library, matched by its id and the tape library type, are
            // cleared only after discovery succeeded.
            alerter.clearAlarmsByLRParam(library.getId(), ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid());

            pl.report(100);

            // Keeps the library returned by setState, so the event below carries the stored OK
            // state.
            library = tapeLibraryService.setState(library, Stateful.STATE.OK);

            tapeCartridgeService.checkUnscannedCartridges();

            alerter.eventInfo( //
                    EventConstants.SOURCE.TAPE, //
                    new TapeLibraryUpdatedEvent( //
                            library, //
                            operation.getDurationSeconds() //
                    ).setTransient(request.isSilent()) //
            );

            alerter.l7info(Options.prefixedBy(library),//
                    "services.tape.library.discovery.finished", //
                    new Object[]{Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),//
                            StringUtils.toString(library)});

        } catch (final Throwable t) {

            alerter.error(t);
            // A drive-cleaning failure logs its own message; every other failure logs the
            // description from Utils.
            if (t instanceof TapeDriveRequireCleaningException) {
                alerter.l7error(Options.prefixedBy(library), //
                        "services.tape.library.discovery.failed", t.getMessage());
            } else {
                alerter.l7error(Options.prefixedBy(library), //
                        "services.tape.library.discovery.failed", Utils.getDescription(t));
            }

            final boolean cannotRegister = t instanceof DuplicateOperationException;
            // Duplicate registration, or a LockServiceException with missing or ungranted locks,
            // ends the call quietly whatever skipOnLockFail says; no state change, alarm or
            // exception follows.
            final boolean cannotLock = (locks == null || locks.notGranted())
                    && (t instanceof LockServiceException);

            if (cannotRegister || cannotLock) {
                return;
            }

            // Set even when the failure came before any lock was taken, for example from the
            // duplicate check or the detached check.
            tapeLibraryService.setState(library, Stateful.STATE.INACCESSIBLE);

            // The root cause is used, so a move-cartridge failure wrapped in other exceptions
            // still takes the branch below.
            final Throwable rootException = Utils.getRootCause(t);

            if (rootException instanceof TapeLibraryMoveCartridgeException) {

                final TapeLibraryMoveCartridgeException moveException;
                moveException = (TapeLibraryMoveCartridgeException) rootException;

                // These alarm types are raised as carried by the exception; any other alarm type
                // is replaced by a generic update-failed alarm with the exception message.
                if (moveException.getAlarm() instanceof EventError178
                        || moveException.getAlarm() instanceof EventError179
                        || moveException.getAlarm() instanceof EventError184
                        || moveException.getAlarm() instanceof EventError216
                        || moveException.getAlarm() instanceof EventError217
                        || moveException.getAlarm() instanceof EventError218
                        || moveException.getAlarm() instanceof EventError228
                        || moveException.getAlarm() instanceof EventError211
                ) {
                    alerter.alarmError(EventConstants.SOURCE.TAPE, moveException.getAlarm());
                } else {
                    alerter.alarmError(//
                            EventConstants.SOURCE.TAPE, //
                            new TapeLibraryUpdateFailedAlarm(library, moveException.getMessage()) //
                                    .setTransient(request.isSilent()) //
                    );
                }

                // A move-cartridge failure rethrows with its message and never reaches
                // getErrorInfo.
                throw new TapeLibraryServiceException(moveException.getMessage());
            }

            final ErrorInfoResponse response;
            // Error info is built with the request's job and the REFRESH action.
            response = getErrorInfo(t, request.getJob(), library, null, null, null, ErrorInfoRequest.ACTION.REFRESH);

            // This list also accepts 257 and 231, which the move-cartridge branch does not.
            if (response.getAlarm() instanceof EventError178
                    || response.getAlarm() instanceof EventError179
                    || response.getAlarm() instanceof EventError184
                    || response.getAlarm() instanceof EventError216
                    || response.getAlarm() instanceof EventError217
                    || response.getAlarm() instanceof EventError218
                    || response.getAlarm() instanceof EventError228
                    || response.getAlarm() instanceof EventError257
                    || response.getAlarm() instanceof EventError231
                    || response.getAlarm() instanceof EventError211
            ) {
                alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());
            } else {
                alerter.alarmError(//
                        EventConstants.SOURCE.TAPE, //
                        new TapeLibraryUpdateFailedAlarm(library, response.getAlert()) //
                                .setTransient(request.isSilent()) //
                );
            }

            // The caller gets the alert text from the error info, not the original exception.
            throw new TapeLibraryServiceException(response.getAlert());

        } finally {
            // Non-device references are resolved first, while the operation is still registered
            // and the locks are still held.
            tapeCartridgeService.resolveNonDeviceRef();
            operationService.unregister(operation);
            lockService.unlock(locks);
        }
    }

    /*package*/ static final String NAME = "DiscoverTapeLibraryOperation";
}
