/*
 * Base class that the repository operations extend for their shared Spring-injected services and
 * helpers. The lock helpers turn a repository, backup object or savepoint into an ordered list of
 * lock requests, parents first, and pass them to one all-or-nothing lockAll call.
 * getProgressListener binds a repository, and optionally a newly created event, to a 0–100
 * progress callback that runs as the system account. handleRepositoryResponse,
 * getRepositoryResponseAlertText and updateRepositoryStateOnError turn a RepositoryCallResponse
 * into alarms, exceptions or a repository state. stopAllDependentProcesses asks the job services
 * to stop running jobs that block a repository action.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventError250;
import com.company.product.services.backup.core.event.EventError251;
import com.company.product.services.backup.core.event.EventError266;
import com.company.product.services.backup.core.event.EventError283;
import com.company.product.services.backup.core.event.EventError41;
import com.company.product.services.backup.core.event.EventError52;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.volatiles.VolatileObjectService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * Shared services and helpers of the repository operations: locking on the repository, backup
 * object and savepoint levels, progress that is written to the repository and its event, and the
 * handling of repository call results.
 */
public abstract class AbstractRepositoryOperation {

    /**
     * Every alarm, event, log line and progress update of the subclasses goes through this
     * alerter, selected by its qualifier.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    protected Alerter alerter;
    /**
     * Used throughout to reattach entities before reading their relations or current values.
     */
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected LockService lockService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected BackupDiscoveryService backupDiscoveryService;
    @Autowired
    protected BackupObjectService backupObjectService;
    @Autowired
    protected BackupRepositoryService repositoryService;
    @Lazy
    @Autowired
    protected BackupService backupService;
    @Lazy
    @Autowired
    protected JobService jobService;
    @Lazy
    @Autowired
    protected JobExecutionService jobExecutionService;
    @Lazy
    @Autowired
    protected TransporterService transporterService;
    @Autowired
    protected BrandingResolver brandingResolver;
    @Autowired
    protected VolatileObjectService volatileObjectService;

    protected LockOwner toLockOwner(String name) {
        return LockOwner.create(name);
    }

    /**
     * The repository alone, exclusively or shared. Throws LockServiceException when not granted.
     */
    protected LockContainer lock(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        List<LockRequest> requests = new ArrayList<>(1);
        // One request only, so the container holds just the repository lock; the mode follows the
        // exclusive flag.
        requests.add(exclusive ? LockRequest.exclusive(br, owner, bindToThread, lockReason) : LockRequest.shared(br, owner, bindToThread, lockReason));
        return lockAll(requests);
    }

    /**
     * The backup object, with its repository shared.
     */
    protected LockContainer lock(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // With withBackupObject false, only the repository is added, shared; the backup object is
        // then added once, in the requested mode, after it.
        List<LockRequest> requests = sharedParents(bo, owner, bindToThread, lockReason, false);
        requests.add(exclusive ? LockRequest.exclusive(bo, owner, bindToThread, lockReason) : LockRequest.shared(bo, owner, bindToThread, lockReason));
        return lockAll(requests);
    }

    /**
     * The savepoint, with its backup object and repository shared.
     */
    protected LockContainer lock(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // Here the repository and the backup object are both shared, and only the savepoint takes
        // the requested mode, so other savepoints of the same object can still be locked by
        // others.
        List<LockRequest> requests = sharedParents(bo, owner, bindToThread, lockReason, true);
        requests.add(exclusive ? LockRequest.exclusive(sp, owner, bindToThread, lockReason) : LockRequest.shared(sp, owner, bindToThread, lockReason));
        return lockAll(requests);
    }

    protected LockContainer lockShared(BackupRepository br, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // The convenience overloads always bind the lock to the current thread.
        return lock(br, owner, false, true, lockReason);
    }

    protected LockContainer lockShared(BackupObject bo, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        return lock(bo, owner, false, true, lockReason);
    }

    protected LockContainer lockExclusively(BackupRepository br, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        return lock(br, owner, true, true, lockReason);
    }

    /**
     * Every savepoint exclusively, their backup object and repository shared.
     */
    protected LockContainer lockExclusively(List<Savepoint> savepoints, BackupObject bo, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // Example: two savepoints give four requests: repository shared, backup object shared,
        // then each savepoint exclusive. All four are granted together or none is kept.
        List<LockRequest> requests = sharedParents(bo, owner, true, lockReason, true);
        for (Savepoint sp : savepoints) {
            requests.add(LockRequest.exclusive(sp, owner, true, lockReason));
        }
        return lockAll(requests);
    }

    /**
     * Builds the parent requests, the repository first, then optionally the backup object. The
     * capacity of 3 leaves room for the one request the caller appends.
     */
    private List<LockRequest> sharedParents(BackupObject bo, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean withBackupObject) {
        List<LockRequest> requests = new ArrayList<>(3);
        // The backup object is reattached only to read its repository. When that yields null or no
        // repository, the repository lock is left out and no error is raised, so the list may hold
        // only the object or be empty.
        BackupObject localBo = gr.reattach(bo);
        if (localBo != null && localBo.getRepository() != null) {
            requests.add(LockRequest.shared(localBo.getRepository(), owner, bindToThread, lockReason));
        }
        if (withBackupObject) {
            // The object as passed in, not the reattached copy, is what gets locked.
            requests.add(LockRequest.shared(bo, owner, bindToThread, lockReason));
        }
        return requests;
    }

    /**
     * Either every lock is granted or none is kept.
     */
    private LockContainer lockAll(List<LockRequest> requests) throws LockServiceException {
        LockContainer locks = lockService.lock(requests, null);
        // A null container or a partly granted one goes to LockUtils.assertLocked, which may throw
        // the declared LockServiceException. Either way the finally block releases whatever was
        // granted, so a caller does not keep part of a set.
        if (locks == null || !locks.areAllGranted()) {
            try {
                return LockUtils.assertLocked(locks);
            } finally {
                lockService.unlock(locks);
            }
        }
        // Only a fully granted container reaches the caller, who then owns it and must pass it to
        // lockService.unlock.
        return locks;
    }

    /**
     * Progress that is written to the repository state and, when an event is given, to that event
     * (created as an event or an alarm by the type).
     */
    protected ProgressListener getProgressListener(@N AbstractEvent toCreate, BackupRepository br, PlatformEventConstants.TYPE eventType, @N String description) {
        // The event is created once, when the listener is built, not on each progress call. A null
        // toCreate means progress goes only to the repository state. Any type other than EVENT
        // creates an alarm.
        Event event = toCreate == null ? null
                : eventType == PlatformEventConstants.TYPE.EVENT ? alerter.eventInfo(EventConstants.SOURCE.BACKUP, toCreate)
                : alerter.alarmInfo(EventConstants.SOURCE.BACKUP, toCreate);
        // The system account is built once; its tenant identifier is reused for every progress
        // callback.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Each progress value runs the closure as the system account. The repository state is
        // written first, then the event, if there is one. Each write catches and logs its own
        // failure, so a failed update neither skips the other nor reaches the work that reports
        // progress.
        return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br).setProgress(progress));
                } catch (Throwable t) {
                    alerter.error(t);
                }
                if (event != null) {
                    try {
                        alerter.updateProgressAndDescription(event, progress, description);
                    } catch (EventServiceException e) {
                        alerter.error(e);
                    }
                }
                // The closure's value is not used; it exists only for its side effects.
                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier()));
    }

    /**
     * Text telling the user what a failed repository call found.
     */
    protected String getRepositoryResponseAlertText(BackupRepository br, RepositoryCallResponse response) {
        // The message key is built from the lowercased result name; for example,
        // REPOSITORY_RESULT.CALL_STOPPED reads "services.backup.repo.result.call_stopped". The
        // reattached repository's desired name and path fill its arguments.
        BackupRepository localBr = gr.reattach(br);
        return Lang.get("services.backup.repo.result." + response.getResult().name().toLowerCase(),
                localBr.getNameDesired(), localBr.getPathDesired());
    }

    /**
     * On success, clears the repository's error alarms (detached among them). Otherwise raises the
     * failure, unless the caller is silent; with throwOnError the failure is also thrown.
     */
    protected void handleRepositoryResponse(BackupRepository br, RepositoryCallResponse response, boolean throwOnError, boolean silent,
                                            @N AbstractRequest.ERROR_TARGET preferredErrorTarget) throws BackupServiceException {
        // Only OK counts as success. It clears the six listed error alarm types for the repository
        // and returns without raising or throwing anything.
        if (response.getResult() == REPOSITORY_RESULT.OK) {
            alerter.clearAlarmsForItem(br, EventError266.class, EventError83.class, EventError283.class, EventError52.class,
                    EventError250.class, EventError251.class);
            return;
        }
        BackupRepository localBr = gr.reattach(br);
        String alertText = getRepositoryResponseAlertText(localBr, response);
        // silent suppresses only the alarm or event; with throwOnError the failure is still thrown
        // below.
        if (!silent) {
            EventError41 event = new EventError41(localBr, new BackupServiceException(alertText));
            // A null preferred target falls back to an alarm; only a target that is not an alarm
            // produces a plain error event.
            if (preferredErrorTarget == null || preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.BACKUP, event);
            } else {
                alerter.eventError(EventConstants.SOURCE.BACKUP, event);
            }
        }
        if (throwOnError) {
            // The thrown exception is always marked silent, whether or not an alert was raised
            // above. Without throwOnError, a failure is only alerted and the method returns
            // normally.
            throw new BackupServiceException(alertText).setSilent(true);
        }
    }

    /**
     * A corrupted repository is in error; any other failure leaves it inaccessible.
     */
    protected void updateRepositoryStateOnError(BackupRepository br, RepositoryCallResponse response) throws RepositoryServiceException {
        // Example: a failed response with isCorrupted true sets ERROR, while a timeout or any
        // other failure that is not corrupted sets INACCESSIBLE.
        repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br,
                response.isCorrupted() ? Stateful.STATE.ERROR : Stateful.STATE.INACCESSIBLE));
    }

    protected void revertRepositoryMetadata(BackupRepository br) throws BackupServiceException {
        try {
            // A non-OK result becomes a BackupServiceException with the usual alert text. That
            // exception is rethrown as is, and any other throwable is wrapped as the cause of a
            // new one.
            RepositoryCallResponse response = backupDiscoveryService.revertRepositoryMetadata(br);
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response));
            }
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    protected PluginBackupRepository toPluginType(BackupRepository br, boolean useDesiredValues) throws Exception {
        return backupDiscoveryService.toPluginType(br, useDesiredValues);
    }

    /**
     * Stops the running jobs that use the repository so that the action can take it. Returns
     * false when one of them would not stop.
     */
    protected boolean stopAllDependentProcesses(BackupRepository br, AbstractRequest.INITIATOR initiator, BackupService.REPO_ACTION action) {
        boolean allStopped = true;
        try {
            // Only the blocking jobs among all dependent ones are considered, and of those only
            // the ones running right now are stopped.
            List<Job> jobs = jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL)).getBlockingJobs();
            for (Job job : jobs) {
                if (jobExecutionService.isRunningNow(job)) {
                    alerter.l7info("services.backup.repo.stop.dependent.job", job.getName(), br.getName(), String.valueOf(action), String.valueOf(initiator));
                    // The &= keeps going after a job refuses to stop, so every running job gets a
                    // stop request and the result is false if any refused.
                    allStopped &= jobExecutionService.stopJob(job, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.AUTO,
                            Lang.get("services.backup.repo.stop.dependent.job.reason", br.getName()));
                }
            }
        } catch (Throwable t) {
            // Any failure while listing or stopping jobs gives false, even if some jobs were
            // already stopped.
            alerter.error(t);
            return false;
        }
        return allStopped;
    }
}
