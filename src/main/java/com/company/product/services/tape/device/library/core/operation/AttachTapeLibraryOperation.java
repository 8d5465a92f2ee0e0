/*
 * Runs one attach of a tape library under an exclusive lock and a uniquely registered operation.
 * Its progress listener reports 0, 20 and 40, then 40 to 90 during discovery, then 100. The run
 * rejects a duplicated library, marks it UPDATING, asks the plugin for the library info and
 * applies the desired values. It then discovers the library and records the successful attach. A
 * failure is logged and then does one of three things: it is rethrown as a busy error, it is
 * dropped when the request allows skipping, or it is reported as an alert or alarm and rethrown
 * wrapped. The finally block always runs resolveNonDeviceRef, unregister and unlock, in that
 * order.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.TapeLibraryAttachedEvent;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateStartedEvent;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDuplicateException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Attaches a library: a pending creation or edit takes effect once the library answers with the
 * new settings, then its slots, drives and cartridges are read.
 */
@Component("AttachTapeLibraryOperation")
public class AttachTapeLibraryOperation extends AbstractTapeLibraryOperation {

    public void run(AttachTapeLibraryRequest request) throws TapeLibraryServiceException {
        // Both start as null so the catch can tell how far the run got: locks still null means the
        // lock call never returned.
        LockContainer locks = null;
        Operation operation = null;
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        // Starts as ATTACH so that a failure before the change status is read is reported as an
        // attach; it is replaced once the library is marked UPDATING.
        ErrorInfoRequest.ACTION action = ErrorInfoRequest.ACTION.ATTACH;
        try {
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.attach.start", request.getInitiator(),
                    request.isSilent(), library.getStateInfo().getChangeStatus(), StringUtils.toString(library));
            // A LockServiceException thrown while locks is null or not granted is what the catch
            // counts as cannotLock.
            locks = tapeLibraryOperationService.lockExclusive(library,
                    tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.attach.lock.owner")),
                    LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE);
            LockUtils.assertLocked(locks);

            library = gr.reattach(library);
            // A silent request passes null instead of an update-started event.
            ProgressListener pl = getProgressListener(request.isSilent() ? null : new TapeLibraryUpdateStartedEvent(library), library,
                    PlatformEventConstants.TYPE.EVENT);
            pl.report(0);
            operation = new Operation(Lang.get("services.tape.library.attach.operation", library.getName()), pl);
            // Registration is unique per library vid; a second concurrent attach gets
            // DuplicateOperationException here, which the catch treats as cannotRegister.
            operationService.registerUnique(InventoryTypeService.toVid(library), operation);

            // Checked only after the lock and registration, so a duplicate library goes down the
            // normal failure path and is marked INACCESSIBLE.
            if (tapeLibraryService.isDuplicated(library)) {
                throw new TapeLibraryDuplicateException(Lang.get("services.tape.library.duplication"));
            }
            tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);
            // Read before applyDesiredValues, while the pending change status is still on the
            // library, so errors name the create or edit being attempted.
            action = getAction(library.getStateInfo().getChangeStatus());

            // the library must answer with the settings the attach takes over
            boolean useDesiredValues = request.isUseDesiredValues() || library.getStateInfo().getChangeStatus().hasChanges();
            com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
                    tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), useDesiredValues, true);
            pl.report(20);
            // The info is only logged, but the call must succeed: a throw here fails the whole
            // attach.
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.get.library.info.response",
                    StringUtils.toString(pluginService.getLibraryInfo()));
            pl.report(40);

            // Desired values are applied before discovery, so slots, drives and cartridges are
            // read under the new settings, with discovery reporting inside the 40 to 90 span.
            library = tapeLibraryService.applyDesiredValues(library);
            discoverTapeLibrary(library, true, pl.withSpan(40, 90));
            library = tapeLibraryService.updateAfterAttachSuccessfully(library);

            // Carries the operation's duration; the event is transient for a silent request.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryAttachedEvent(library, operation.getDurationSeconds())
                    .setTransient(request.isSilent()));
            tapeCartridgeService.checkUnscannedCartridges();
            pl.report(100);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library), "services.tape.library.attach.failed", Utils.getDescription(t));
            alerter.error(t);
            // With skipOnLockFail false, a lock failure throws the busy error without any alert. A
            // registration clash falls through to normal reporting. With skipOnLockFail true,
            // either failure returns quietly, and the finally block still runs.
            boolean cannotRegister = t instanceof DuplicateOperationException;
            boolean cannotLock = (locks == null || locks.notGranted()) && t instanceof LockServiceException;
            if (cannotLock && !request.isSkipOnLockFail()) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.device.is.busy", library.getName()));
            } else if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }
            // The state is left alone when the lock was never obtained or the registration clashed
            // with another run.
            if (locks != null && !cannotRegister) {
                tapeLibraryService.setState(library, Stateful.STATE.INACCESSIBLE);
            }
            // Silence comes from the request or from a silent TapeLibraryServiceException; it
            // suppresses the alert, is passed to the alarm and stops the unknown-target error.
            boolean keepSilence = request.isSilent() || t instanceof TapeLibraryServiceException && ((TapeLibraryServiceException) t).isSilent();
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, null, null, null, action);
            switch (request.getPreferredErrorTarget()) {
                case ALERT:
                    if (!keepSilence) {
                        // The title key ends with the lower-cased action, for example
                        // "services.tape.library.alert.title.edit" for EDIT.
                        tapeLibraryService.attachAlert(library, new Alert(0L, library.getName() + ": "
                                + Lang.get("services.tape.library.alert.title." + action.name().toLowerCase()), response.getAlert()));
                    }
                    break;
                case ALARM:
                    createAlarmAttach(library, response.getReasonText(), keepSilence);
                    break;
                default:
                    if (!keepSilence) {
                        // For a non-silent request this replaces the wrapped exception below as
                        // the one thrown.
                        throw new FeatureNotSupportedException("unknown error target " + request.getPreferredErrorTarget());
                    }
            }
            // Every failure that is not skipped and not replaced above ends here, wrapping the
            // original throwable.
            throw new TapeLibraryServiceException(t);
        } finally {
            tapeCartridgeService.resolveNonDeviceRef();
            operationService.unregister(operation);
            lockService.unlock(locks);
        }
    }

    /**
     * Maps CREATE_PENDING and RECREATE_PENDING to CREATE and CHANGE_PENDING to EDIT; any other
     * change status maps to ATTACH.
     */
    private static ErrorInfoRequest.ACTION getAction(StateInfo.CHANGE_STATUS changeStatus) {
        switch (changeStatus) {
            case CREATE_PENDING:
            case RECREATE_PENDING:
                return ErrorInfoRequest.ACTION.CREATE;
            case CHANGE_PENDING:
                return ErrorInfoRequest.ACTION.EDIT;
            default:
                return ErrorInfoRequest.ACTION.ATTACH;
        }
    }
}
