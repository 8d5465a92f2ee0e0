/*
 * Acquires the locks a replication job object needs. The source is either a virtual machine or the
 * latest savepoint of a backup object, and when a replica exists the replica virtual machine is
 * locked exclusively as well. Granted locks are kept in the inherited locks field so that
 * runCleanupAfterMainRun can release them. Instances are prototype-scoped and stateful: a run that
 * locks successfully arms a flag, and the next call to run releases the locks instead of taking
 * them.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationLockResources.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "ReplicationLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    /**
     * Alternates the behaviour of run. For example, run one locks and succeeds so the flag becomes
     * true, run two unlocks and clears it, and run three locks again. A failed lock leaves the
     * flag false, so the next run tries locking again.
     */
    private boolean runUnlockOnNextRun = false;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        if (runUnlockOnNextRun) {
            response = runUnlockingEarly(request);
        } else {
            response = runLocking(request);
            runUnlockOnNextRun = response.isOk();
        }
        return response;
    }

    private RunJobObjectActionResponse runUnlockingEarly(RunJobObjectActionRequest request) {
        return runCleanupAfterMainRun(request);
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        // nothing to release when no locks were taken
        RunJobObjectActionResponse response =
                locks == null ? RunJobObjectActionResponse.skipped() : super.runCleanupAfterMainRun(request);
        // Cleared whether cleanup came through run or was called directly, so the following run
        // takes locks again.
        runUnlockOnNextRun = false;
        return response;
    }

    private RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch block can release whatever was acquired before a
        // failure.
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        Identifiable lockItem = null;

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            LockOwner lockOwner = LockOwner.create(job);
            boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();

            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // A virtual machine source is locked directly, with exclusivity taken from the run
            // context. Any other source is handled as a backup object whose last savepoint gets
            // locked through backupService.
            if (sourceItem instanceof VirtualMachine) {
                sourceLocks = lockSourceItem(job, lockOwner, sourceItem, lockSourceExclusively, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
                lockItem = sourceItem;
            } else {
                final Identifiable finalSourceItem = sourceItem;
                Savepoint latestSp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = (BackupObject) gr.reattach(finalSourceItem);
                        return (T) bo.getLastSavepoint();
                    }
                });
                sourceLocks = backupService.lockSavepointForProcessing(latestSp, (BackupObject) sourceItem, lockOwner, false, true, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
                lockItem = sourceItem;
            }
            // If any source lock is refused, the action stops before touching the replica;
            // hasFailed receives true here and false in the replica case.
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, lockItem);
            }
            // Stored as soon as the source locks are granted, so cleanup has something to release
            // even when there is no replica.
            locks = sourceLocks;

            if (sourceObject.getTargetVid() != null) {
                VirtualMachine targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                LockSourceItemForProcessingRequest lockRequest = new LockSourceItemForProcessingRequest()
                        .setLockOwner(lockOwner).setSourceObject(targetItem)
                        .setBindToThread(true).setExclusive(true)
                        .setLockReason(LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
                targetLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(lockRequest);
                lockItem = targetItem;
            }
            // No replica yet means only the source is locked, which is enough to succeed.
            if (targetLocks == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            if (targetLocks.areAllGranted()) {
                locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
                return RunJobObjectActionResponse.succeeded();
            } else {
                // Source locks are released before reporting the refused replica lock, so the job
                // object does not keep a partial set.
                lockService.unlock(sourceLocks);
                return hasFailed(targetLocks, false, job, sourceItem, lockItem);
            }
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
