/*
 * Runs self-heal, backup verification and space reclaim on a repository under an exclusive lock.
 * It registers a unique maintenance operation, keyed by the repository, that stop finds and
 * signals. Before the discovery call, run records and starts one execution per requested part,
 * sets the maintenance status and detach reason, and raises a started event. Afterwards it
 * finishes the executions, resets the state, records any interruption and raises a stopped or
 * finished event. Every failure path marks the executions failed, resets the status and raises a
 * failure alarm. The operation is always unregistered and the lock always released.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFinishedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStoppedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.model.Operation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs a maintenance of a whole repository (self-heal, backup verification, space reclaim) under
 * an exclusive lock. The repository is detached while it runs and attached again at the end; each
 * part is recorded as a maintenance execution.
 */
@Component("RunRepositoryMaintenanceOperation")
public class RunRepositoryMaintenanceOperation extends AbstractRepositoryOperation {

    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    public void run(StartMaintenanceRequest request) throws BackupServiceException {
        BackupRepository br = gr.reattach(request.getBr());
        // A resume is a ResumeMaintenanceRequest subclass, and the flag is passed on to the event
        // and the discovery call.
        boolean resume = request instanceof ResumeMaintenanceRequest;
        // Space reclaim outranks verification, which outranks self-heal, for action, status and
        // detach reason alike. Example: a request with verify and space reclaim both set gets
        // SPACE_RECLAIM for all three, yet still records two executions below.
        BackupService.REPO_ACTION action = request.isSpaceReclaim() ? BackupService.REPO_ACTION.SPACE_RECLAIM
                : request.isVerifyBackups() ? BackupService.REPO_ACTION.VERIFICATION : BackupService.REPO_ACTION.SELF_HEAL;
        StateInfo.STATUS status = request.isSpaceReclaim() ? StateInfo.STATUS.SPACE_RECLAIM
                : request.isVerifyBackups() ? StateInfo.STATUS.VERIFY_BACKUPS : StateInfo.STATUS.SELF_HEALING;
        StateInfo.DETACH_REASON detachReason = request.isSpaceReclaim() ? StateInfo.DETACH_REASON.SPACE_RECLAIM
                : request.isVerifyBackups() ? StateInfo.DETACH_REASON.VERIFICATION : StateInfo.DETACH_REASON.SELF_HEAL;

        // These start null so that the catch and finally blocks can tell how far the run got.
        LockContainer lock = null;
        Operation operation = null;
        List<MaintenanceExecution> executions = new ArrayList<>(3);
        try {
            // After the exclusive lock is granted, the repository is reattached so that its values
            // are read as of the lock.
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.maintenance")), toLockReason(action));
            br = gr.reattach(br);

            // No event is passed, so progress is written only to the repository state.
            ProgressListener pl = getProgressListener(null, br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new MaintenanceOperation(Lang.get("services.backup.operation.maintenance", br.getName()), pl);
            // The key is the repository's vid, which is the same key stop uses to find this
            // operation.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);

            if (request.isSelfHealing()) {
                executions.add(repositoryMaintenanceExecutionService.createExecution(br, MaintenanceExecution.TYPE.SELF_HEAL));
            }
            if (request.isVerifyBackups()) {
                executions.add(repositoryMaintenanceExecutionService.createExecution(br, MaintenanceExecution.TYPE.BACKUP_VERIFICATION));
            }
            if (request.isSpaceReclaim()) {
                executions.add(repositoryMaintenanceExecutionService.createExecution(br, MaintenanceExecution.TYPE.SPACE_RECLAIM));
            }
            // Every part is started before the state change and the single discovery call, which
            // runs all requested parts together.
            for (MaintenanceExecution execution : executions) {
                repositoryMaintenanceExecutionService.startExecution(execution);
            }

            // This state change, with false and the detach reason, is paired with the one after
            // the call, with true and null. It also clears both interrupted flags from any earlier
            // run.
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, false, detachReason)
                    .setStatus(status)
                    .setInterruptSpaceReclaim(request.isInterruptSpaceReclaim())
                    .setSpaceReclaimInterrupted(false)
                    .setMaintenanceInterrupted(false));
            // A silent request makes the started event transient.
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceStartedEvent(br, action, request.getInitiator(),
                    request.getInitiatorUser(), request.isInterruptSpaceReclaim(), operation.getUuid(), resume).setTransient(request.isSilent()));

            RepositoryCallResponse response = backupDiscoveryService.startMaintenance(br, request.isSelfHealing(), request.isSpaceReclaim(),
                    request.isVerifyBackups(), resume, pl);
            // A run counts as stopped if the operation was stopped through stop() or the discovery
            // call reports CALL_STOPPED.
            boolean stopped = operation.isStopped() || response.isOneOf(REPOSITORY_RESULT.CALL_STOPPED);
            boolean ok = response.getResult() == REPOSITORY_RESULT.OK;

            // All parts share one outcome; any non-OK result, including a stop, marks every
            // execution FAILED.
            for (MaintenanceExecution execution : executions) {
                repositoryMaintenanceExecutionService.finishExecution(execution, ok ? MaintenanceExecution.STATE.SUCCEEDED : MaintenanceExecution.STATE.FAILED);
            }
            // Space reclaim is marked interrupted only when the run stopped and space reclaim was
            // requested; maintenance is marked interrupted on any stop.
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, true, null)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setInterruptSpaceReclaim(false)
                    .setSpaceReclaimInterrupted(stopped && request.isSpaceReclaim())
                    .setMaintenanceInterrupted(stopped));
            backupObjectService.updateCorruptionState(br);

            // A stop takes precedence over the result. Stop reasons are joined with ", ", for
            // example "by user, timeout", and none gives null.
            if (stopped) {
                String reason = operation.getStopReasons() == null || operation.getStopReasons().length == 0 ? null : String.join(", ", operation.getStopReasons());
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceStoppedEvent(br, operation.getDurationSeconds(), action, operation.getUuid(), reason));
            } else if (ok) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceFinishedEvent(br, operation.getDurationSeconds(), action, operation.getUuid()));
            } else {
                // A failure that is not a stop is thrown into the catch below. The catch finishes
                // the executions as FAILED a second time and raises the failure alarm.
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response));
            }
        } catch (Throwable t) {
            for (MaintenanceExecution execution : executions) {
                try {
                    repositoryMaintenanceExecutionService.finishExecution(execution, MaintenanceExecution.STATE.FAILED);
                } catch (Throwable e) {
                    alerter.error(e);
                }
            }
            // The status is reset only once the lock was held, so a refused lock does not touch a
            // repository that another holder owns.
            if (lock != null) {
                try {
                    repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, true, null).setStatus(StateInfo.STATUS.NONE));
                } catch (Throwable e) {
                    alerter.error(e);
                }
            }
            // If the failure came before the operation existed, the alarm carries a duration of 0
            // and no uuid.
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceFailedAlarm(br, t,
                    operation == null ? 0 : operation.getDurationSeconds(), action, operation == null ? null : operation.getUuid()));
            // Every failure is wrapped, including the BackupServiceException thrown above, which
            // becomes the cause.
            throw new BackupServiceException(t);
        } finally {
            // Runs on every path, including when the lock or the operation is still null.
            operationService.unregister(operation);
            lockService.unlock(lock);
        }
    }

    /**
     * Stops the running maintenance of the repository; false when none runs.
     */
    public boolean stop(StopMaintenanceRequest request) {
        BackupRepository br = gr.reattach(request.getBr());
        // Only a MaintenanceOperation counts. Another kind of unique operation registered for the
        // same repository also gives false.
        Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
        if (!(operation instanceof MaintenanceOperation)) {
            return false;
        }
        try {
            // The current status is switched to its stopping form. A failure here is logged, and
            // the operation is still stopped.
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, br.getStateInfo().getStatus().toStopping()));
        } catch (Throwable t) {
            alerter.error(t);
        }
        // Without a reason from the request, the localized by-user reason is used. run later joins
        // these reasons into the stopped event.
        operation.stop(request.getReason() == null ? Lang.get("services.backup.maintenance.stop.reason.by.user") : request.getReason());
        return true;
    }

    private LockingConstants.LOCK_REASON toLockReason(BackupService.REPO_ACTION action) {
        switch (action) {
            case SPACE_RECLAIM:
                return LockingConstants.LOCK_REASON.SPACE_RECLAIM;
            case VERIFICATION:
                return LockingConstants.LOCK_REASON.BACKUP_VERIFICATION;
            // SELF_HEAL and any other action map to the self-healing lock reason.
            default:
                return LockingConstants.LOCK_REASON.SELF_HEALING;
        }
    }
}
