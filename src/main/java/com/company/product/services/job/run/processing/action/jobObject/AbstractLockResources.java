/*
 * Acquires and releases locks on the resources a job object works on: source items, replica VMs,
 * and the target backup repository with its savepoints. Source items and replicas are locked
 * through hypervisorDiscoveryService, and repositories and savepoints through backupService.
 * Subclasses keep the locks they hold in the shared locks field, and runCleanupAfterMainRun
 * releases that field, so cleanup must run on the same instance after the main run. When a lock is
 * refused, hasFailed raises an alarm or notification and builds a retryable failed response whose
 * reason names the blocking owner when one is known.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicationWasStoppedAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.VmIsProcessedByOtherJobsAlarm;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLockResources extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {
    @Autowired
    protected LockService lockService;
    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    protected BackupService backupService;
    @Autowired
    protected JobService jobService;
    @Autowired
    protected JobExecutionService jobExecutionService;

    // keep instance fields at the minimum - fields are set during the call to run() and are required during the call to runCleanupAfterMainRun()
    protected LockContainer locks;

    /**
     * Turns a refused lock container into a retryable failure and a user-facing event. Only the
     * first blocking lock info is used. isSource chooses between the source and the non-source
     * message keys and events.
     */
    protected RunJobObjectActionResponse hasFailed(LockContainer failedLocks,
                                                   boolean isSource,
                                                   Job job,
                                                   Identifiable sourceItem,
                                                   Identifiable itemToLockOnFailure) {

        BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();

        // Four possible reasons: reason1 or reason3 (source or not) when no owner is known, and
        // reason2 or reason4 when the owner name can be shown. For example, isSource=false with a
        // known owner gives reason4, filled with the owner's name.
        boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
        String message = hasNoBlockingOwner ?
                isSource ?
                        "services.jobrunner.jo.action.lock.reason1" :
                        "services.jobrunner.jo.action.lock.reason3" :
                isSource ?
                        "services.jobrunner.jo.action.lock.reason2" :
                        "services.jobrunner.jo.action.lock.reason4";

        // The notification naming the other job is raised only when a source item is blocked by an
        // owner whose vid is a job. Every other case raises EventError330, which carries the
        // failed locks.
        if(isSource && blockingLockInfo != null && blockingLockInfo.getLockOwner() != null) {
            if (InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())) {
                Job blockingJob = InventoryUtils.getExisting(gr, blockingLockInfo.getLockOwner().getOwnerVid());
                notification(new VmIsProcessedByOtherJobsAlarm(job, blockingJob.getName(), sourceItem, describe(job, InventoryTypeService.toVid(sourceItem))));
            } else {
                alarm(new EventError330(job, sourceItem, itemToLockOnFailure, failedLocks, describe(job, InventoryTypeService.toVid(sourceItem))));
            }
        } else {
            alarm(new EventError330(job, sourceItem, itemToLockOnFailure, failedLocks, describe(job, InventoryTypeService.toVid(sourceItem))));
        }
        // The owner name is read only when hasNoBlockingOwner is false, which guarantees that
        // blockingLockInfo and its owner are non-null at that point.
        return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(Lang.get(message, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()));
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            cleanupLocks(locks);
            locks = null;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Containers are released in argument order and null entries are skipped. An exception from
     * unlock stops the loop and propagates to the caller.
     */
    protected void cleanupLocks(LockContainer... locks) {
        for(LockContainer lock : locks) {
            if(lock != null) lockService.unlock(lock);
        }
    }

    /**
     * Builds a lock request bound to the current thread and returns the service's container
     * unchanged. Callers must check areAllGranted themselves, because a refused lock is not
     * reported as an exception.
     */
    protected LockContainer lockSourceItem(Job job,
                                           LockOwner owner,
                                           Identifiable sourceItem,
                                           boolean exclusive,
                                           LockingConstants.LOCK_REASON lockReason) throws HypervisorDiscoveryServiceException {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                .setBindToThread(true)
                .setLockOwner(owner)
                .setSourceObject(sourceItem)
                .setExclusive(exclusive)
                .setLockReason(lockReason);
        return hypervisorDiscoveryService.lockSourceItemForProcessing(request);
    }

    /**
     * Requests an exclusive RECOVERY_JOB_RUN lock on the replica. If the lock is refused and the
     * blocker is a job holding the replica for REPLICATION_JOB_RUN, that replication is stopped
     * for this source and the lock is retried. In every other case the refused container is
     * returned as it is.
     */
    protected LockContainer lockReplicaForRecoveryVm(Job job,
                                                     LockOwner owner,
                                                     VirtualMachine replicaVm) throws Exception {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                .setBindToThread(true)
                .setLockOwner(owner)
                .setSourceObject(replicaVm)
                .setExclusive(true)
                .setLockReason(LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);
        LockContainer replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(request);

        if(!replicaLocks.areAllGranted()) {
            BlockingLockInfo blockingLockInfo = replicaLocks.getFirstBlockingLockInfo();

            if(blockingLockInfo != null
                    && blockingLockInfo.getLockOwner() != null
                    && InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())
                    && LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN.equals(blockingLockInfo.getLockReason())) {

                // The replication job is loaded by the owner's id, while the check above tested
                // the owner's vid.
                Job replicationJob = gr.get(Job.class, blockingLockInfo.getLockOwner().getId());
                // The source vid is derived from the replica's vid. It is used for the alarm and
                // also to limit the stop to that one source.
                String sourceVid = jobService.getReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm));
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);

                notification(new ReplicationWasStoppedAlarm(replicationJob, job, sourceItem, replicaVm, describe(job)));

                // The same request object is reused, so the retries keep the same owner,
                // exclusivity and reason.
                replicaLocks = stopReplicationAndLockReplica(replicationJob, sourceVid, request);
            }
        }

        return replicaLocks;
    }

    /**
     * Asks job execution to stop the replication job for only the given source vid, then polls for
     * the replica lock. It returns the last container it got, which may still be refused. An
     * interrupt during sleep propagates as an exception.
     */
    private LockContainer stopReplicationAndLockReplica(Job replicationJob,
                                                        String sourceVid,
                                                        LockSourceItemForProcessingRequest replicaLockRequest) throws Exception {
        String reason = Lang.get("services.jobrunner.jo.action.lock.stop.reason2");
        jobExecutionService.stopJob(replicationJob, JobRunTask.STOP_TYPE.SPECIFIC, new String[]{sourceVid}, JobRunTask.STOP_REASON.SITE_RECOVERY_FAILOVER_ACTION, reason);

        LockContainer replicaLocks;
        long waited = 0;
        // Each attempt is preceded by a 5-second sleep, and the condition is checked after waited
        // is incremented. Attempts therefore happen at waited = 5000, 10000, … 605000, which is
        // 121 attempts over about ten minutes.
        do {
            Thread.sleep(5000L);
            waited += 5000L;
            replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(replicaLockRequest);

        } while(!replicaLocks.areAllGranted() && waited <= 10 * 60 * 1000L) ;

        return replicaLocks;
    }

    /**
     * Locks the target storage first and then, when the source object has a target vid, the target
     * backup object's savepoints. It returns the lock container together with the item it refers
     * to: the storage or backup object on success, or the item whose lock was refused.
     */
    protected Pair<LockContainer, Identifiable> lockTargetBo(SourceObject sourceObject, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        LockContainer finalLocks = null;
        Identifiable lockItem = null;
        try {
            BackupRepository targetStorage = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
            LockContainer targetStorageLock = backupService.lockBackupRepositoryForProcessing(targetStorage, owner, false, true, lockReason);
            // If the storage lock is refused, the method returns at once with the storage, before
            // any savepoint is touched.
            if(!targetStorageLock.areAllGranted()) {
                return new ImmutablePair<>(targetStorageLock, targetStorage);
            }
            // finalLocks is recorded here so that the catch block releases the storage lock if a
            // later step throws.
            finalLocks = targetStorageLock;
            lockItem = targetStorage;

            if(sourceObject.getTargetVid() != null) {
                final BackupObject targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

                LockContainer targetSpLocks;
                // For a SaaS repository every savepoint of the backup object is locked; for any
                // other storage type only the last savepoint is locked.
                if (Objects.equals(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY, targetStorage.getDataStorageType())) {
                    // The savepoints are reattached inside readAndReturn so the collection is
                    // loaded within that read context rather than from the detached targetItem.
                    List<Savepoint> savepoints = (List<Savepoint>)gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() {
                            BackupObject bo = gr.reattach(targetItem);
                            return (T)bo.getSavepoints().stream()
                                    .map(sp -> gr.reattach(sp))
                                    .collect(Collectors.toList());
                        }
                    });
                    List<LockContainer> locks = new ArrayList<>(savepoints.size());
                    for (Savepoint savepoint : savepoints) {
                        try {
                            locks.add(backupService.lockSavepointForProcessing(savepoint, targetItem, owner, false, true, lockReason));
                        } catch (Throwable e) {
                            cleanupLocks(locks.toArray(new LockContainer[0]));
                            throw e;
                        }
                    }
                    // The per-savepoint containers are combined into one container through
                    // mergeSuccessfulLocks.
                    targetSpLocks = LockContainer.mergeSuccessfulLocks(locks.toArray(new LockContainer[0]));
                } else {
                    Savepoint sp = (Savepoint)gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            BackupObject bo = gr.reattach(targetItem);
                            return (T)bo.getLastSavepoint();
                        }
                    });
                    targetSpLocks = backupService.lockSavepointForProcessing(sp, targetItem, owner, false, true, lockReason);
                }
                // When the savepoint locks are refused, the storage lock is released and the
                // backup object is returned with the refused container.
                if(!targetSpLocks.areAllGranted()) {
                    lockService.unlock(targetStorageLock);
                    return new ImmutablePair<>(targetSpLocks, targetItem);
                }
                // On success the caller gets a single container holding both the storage and
                // savepoint locks, with the backup object as the item.
                finalLocks = LockContainer.mergeSuccessfulLocks(targetStorageLock, targetSpLocks);
                lockItem = targetItem;
            }
            return new ImmutablePair<>(finalLocks, lockItem);
        } catch (Throwable t) {
            lockService.unlock(finalLocks);
            throw new BackupServiceException(t);
        }
    }

}
