/*
 * Detaches a backup repository under an exclusive repository lock, either on request or from the
 * detach schedule. run takes the lock, then doDetachRepository registers a unique operation, marks
 * the repository UPDATING, asks the discovery service to detach and records the new state. run
 * turns each failure into a state change, an alarm and a BackupServiceException, and releases the
 * lock in its finally block. runScheduledDetach checks pending changes, attachment and the
 * schedule flag, stops dependent processes, then builds a SCHEDULE-initiated request and calls
 * run.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryDetachedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.EventError42;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.AttachDetachOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.stereotype.Component;

@Component("DetachRepositoryOperation")
public class DetachRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    public void run(DetachBackupRepositoryRequest request) throws BackupServiceException {

        LockContainer lock = null;
        BackupRepository br = gr.reattach(request.getBr());

        final boolean silent = request.isSilent();
        AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();

        try {
            // repository level locking
            alerter.l7info("services.backup.repo.detach.start", request.getInitiator(), silent);
            // If the exclusive DETACH lock cannot be taken, a LockServiceException reaches the
            // catch below while lock is still null.
            lock = lockExclusively(br,
                    toLockOwner(Lang.get("services.backup.repo.lock.detach")),
                    LockingConstants.LOCK_REASON.DETACH);

            // Repeated once the lock is held, so the detach works on the repository object
            // obtained under the lock.
            br = gr.reattach(br);

            // detach repository
            doDetachRepository(br, request.getDetachReason(), silent, request.getInitiator(), preferredErrorTarget);

        } catch (Throwable t) {
            // A failure to lock or to register the operation ends quietly, with no state change or
            // alarm, when the request asks to skip on lock failure. cannotLock also needs the lock
            // to be missing or not granted, so a LockServiceException raised after a granted lock
            // is not skipped.
            boolean cannotRegister = t instanceof DuplicateOperationException;
            boolean cannotLock = (lock == null || lock.notGranted()) && (t instanceof LockServiceException);
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;

            } else {
                // set repository to INACCESSIBLE if detach operation has not yet started
                if (lock != null && !(t instanceof DuplicateOperationException)) {
                    // Only reached once lockExclusively has returned a container and the failure
                    // is not a duplicate operation; a failed state write is only reported, so the
                    // original error still propagates.
                    try {
                        repositoryService.updateRepositoryState(
                                new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
                    } catch (RepositoryServiceException e) {
                        alerter.error(e);
                    }
                }

                // the user is already notified by repository state anyway
                final boolean keepSilence = silent
                        || (t instanceof BackupServiceException && ((BackupServiceException) t).isSilent());

                // ALARM raises an alarm and then reaches the wrapping throw. Any other target
                // throws FeatureNotSupportedException from inside the catch unless silence is
                // kept, so the wrapped exception is not thrown in that case; the finally block
                // still unlocks.
                switch (preferredErrorTarget) {

                    case ALARM:
                        createAlarm(request.isScheduleInitiator(), br, t, keepSilence);
                        break;

                    default:
                        if (!keepSilence) {
                            throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
                        }
                }

                throw new BackupServiceException(t);
            }

        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Lock or busy failures from a schedule give EventError96 for the DETACH action; every other
     * case gives EventError42 carrying the exception. silent marks the alarm transient.
     */
    private void createAlarm(boolean scheduleInitiator, BackupRepository br, Throwable exception, boolean silent) {

        if (exception instanceof LockServiceException || exception instanceof BackupRepositoryBusyException) {
            if (scheduleInitiator) {
                // schedule is trying to detach at a point where jobs are operating
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, BackupService.REPO_ACTION.DETACH).setTransient(silent));
            } else {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError42(br, exception).setTransient(silent));
            }

        } else {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError42(br, exception).setTransient(silent));
        }
    }

    private void doDetachRepository(BackupRepository br, StateInfo.DETACH_REASON detachReason, boolean silent,
            AbstractRequest.INITIATOR initiator, AbstractRequest.ERROR_TARGET preferredErrorTarget)
            throws BackupServiceException, DuplicateOperationException, RepositoryServiceException,
            BackupDiscoveryServiceException {

        Operation operation = null;

        try {
            Boolean attached = br.getStateInfo().getAttached();
            // An already detached repository needs no work, and operation is still null when the
            // finally block runs.
            if (!attached) {
                return;
            }

            ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryUpdateStartedEvent(br),
                    br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new AttachDetachOperation(Lang.get("services.backup.operation.detach", br.getName()), pl);
            // Registered under InventoryTypeService.toVid(br); a DuplicateOperationException here
            // is what run treats as cannotRegister.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);

            // set repository to busy
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, StateInfo.STATUS.UPDATING));

            refreshTransporterInfo(br, initiator);

            RepositoryCallResponse response = backupDiscoveryService.detach(br);

            handleRepositoryResponse(br, response, false, silent, preferredErrorTarget);
            REPOSITORY_RESULT repositoryResult = response.getResult();

            if (repositoryResult != REPOSITORY_RESULT.OK) {
                // For TENANT_DISABLE and EXPORT_SYSTEM a non-OK result does not stop the detach,
                // so the state update and detached event below still run. Every other reason
                // aborts here with a silent exception, which makes run keep silence.
                if (detachReason == StateInfo.DETACH_REASON.TENANT_DISABLE ||
                        detachReason == StateInfo.DETACH_REASON.EXPORT_SYSTEM) {

                    if (repositoryResult == REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE
                            || repositoryResult != REPOSITORY_RESULT.OTHER) {
                        // if we can't talk to the transporter, or the transporter reports an unhandled error, we can try to disable the tenant
                    }
                } else {
                    throw new BackupServiceException(String.valueOf(repositoryResult)).setSilent(true);
                }
            }

            repositoryService.updateRepositoryState(
                    new UpdateRepositoryStateRequest(br, Stateful.STATE.OK, false, detachReason));

            alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                    new BackupRepositoryDetachedEvent(br, operation.getDurationSeconds()).setTransient(silent));

            // Only a user-initiated detach also leaves an EventError83 warning alarm.
            if (detachReason == StateInfo.DETACH_REASON.USER) {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError83(br));
            }

        } finally {
            operationService.unregister(operation);
        }
    }

    /**
     * Returns without detaching when a create or import is pending, when the repository is already
     * detached, or when the detach schedule is not enabled, the last case with a warning.
     */
    public void runScheduledDetach(BackupRepository br) throws BackupServiceException {
        try {
            // reattach to persistent context
            br = gr.reattach(br);

            if (br.getStateInfo().getChangeStatus().createIsPending() ||
                    br.getStateInfo().getChangeStatus().importIsPending()) {
                return;
            }

            // automatic detach implies that job/listing schedules are active
            if (!br.getStateInfo().getAttached()) {
                return;
            }

            BackupRepositoryMaintenanceInfo maintenanceInfo = br.getMaintenanceInfo();

            // check if schedule is enabled
            boolean isEnabled = maintenanceInfo.getUseDetachScheduleDesired();
            if (!isEnabled) {
                alerter.l7warn("services.backup.no.schedule", br.getName());
                return;
            }

            // stop all dependent processes
            boolean jobsStopped = stopAllDependentProcesses(br, AbstractRequest.INITIATOR.SCHEDULE, BackupService.REPO_ACTION.DETACH);
            // A false result becomes a BackupRepositoryBusyException, which the catch below turns
            // into an EventError96 alarm before wrapping it.
            if (!jobsStopped) {
                throw new BackupRepositoryBusyException();
            }

            // run detach
            DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                    .setDetachReason(StateInfo.DETACH_REASON.SCHEDULED)
                    .setBr(br)
                    .setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
            // The request uses the SCHEDULED reason and SCHEDULE initiator, so createAlarm in run
            // picks EventError96 for lock or busy failures.
            run(request);

        } catch (BackupRepositoryBusyException e) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, BackupService.REPO_ACTION.DETACH));
            throw new BackupServiceException(e);

        } catch (Throwable t) {
            // Any other failure, including the BackupServiceException thrown by run, is wrapped
            // once more.
            throw new BackupServiceException(t);
        }
    }
}
