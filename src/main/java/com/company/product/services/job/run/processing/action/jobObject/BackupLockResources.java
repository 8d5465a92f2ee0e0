/*
 * Locks the source item, exclusively if the context asks for it, and then the target for a BACKUP
 * job object, unless ignoreLockTargetStorage is overridden to skip the target. Each instance is
 * prototype-scoped and keeps a flag, so calls to run alternate. A successful locking run sets
 * runUnlockOnNextRun, and the next run releases through the cleanup path, which clears the flag.
 * Cleanup is skipped when no locks were ever recorded.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupLockResources.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class BackupLockResources extends AbstractLockResources {
    public final static String BEAN_NAME = "BackupLockResources";

    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP);
    /**
     * True only between a successful locking run and the next release; every
     * runCleanupAfterMainRun clears it.
     */
    private boolean runUnlockOnNextRun = false;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        // Sequence: the first run locks and sets the flag, the second run unlocks and clears it,
        // and a third run locks again.
        if (runUnlockOnNextRun)
            response = runUnlockingEarly(request);
        else {
            response = runLocking(request);
            // A failed lock leaves the flag false, so the next run tries locking again instead of
            // unlocking.
            runUnlockOnNextRun = response.isOk();
        }
        return response;
    }

    /**
     * An early unlock takes the same path as regular cleanup, so the flag reset and the null-locks
     * skip apply here too.
     */
    private RunJobObjectActionResponse runUnlockingEarly(RunJobObjectActionRequest request) {
        return runCleanupAfterMainRun(request);
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        // With no recorded locks the response is skipped rather than delegated to the superclass
        // release. The flag is cleared in both cases.
        RunJobObjectActionResponse response = locks == null ?
                RunJobObjectActionResponse.skipped() : super.runCleanupAfterMainRun(request);
        runUnlockOnNextRun = false;
        return response;
    }

    private RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request) {
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            LockOwner lockOwner = LockOwner.create(job);

            // The context decides whether the source is locked exclusively, and that choice is
            // passed on to lockSourceItem.
            boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            sourceLocks = lockSourceItem(job, lockOwner, sourceItem, lockSourceExclusively,
                  LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
            // A partial grant fails before any target lock is tried; hasFailed gets the source
            // item for both item arguments.
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            } else
                locks = sourceLocks;

            // When the hook returns true, success holds the source locks only.
            if (ignoreLockTargetStorage())
                return RunJobObjectActionResponse.succeeded();

            Pair<LockContainer, Identifiable> result = lockTargetBo(
                    sourceObject, lockOwner, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
            targetLocks = result.getOne();
            if (targetLocks.areAllGranted()) {
                // On full success the field holds both sides merged, so cleanup releases them
                // together.
                locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
                return RunJobObjectActionResponse.succeeded();
            } else {
                // Source locks are released before the target failure is reported.
                lockService.unlock(sourceLocks);
                return hasFailed(targetLocks, false, job, sourceItem, result.getTwo());
            }
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks); // there might be this case when only first backup stage succeeded to lock
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Hook for subclasses to skip target locking; the default always locks the target.
     */
    protected boolean ignoreLockTargetStorage() {
        return false;
    }

}
