/*
 * Locks the source backup object and then the target side for a backup copy or recovery-from-tape
 * job object, using one LockOwner built from the job. The inherited locks field keeps what was
 * granted, so a later cleanup can release it. If the target cannot be locked, the source locks are
 * released before hasFailed reports the failure. A thrown error releases whatever was taken and
 * yields a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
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

@Component(BackupCopyLockResources.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class BackupCopyLockResources extends AbstractLockResources {
    public final static String BEAN_NAME = "BackupCopyLockResources";

    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch can release whatever was granted before the throw.
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // One owner for both source and target locks, so they are held under the same job.
            LockOwner lockOwner = LockOwner.create(job);

            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            sourceLocks = backupService.lockBackupObjectForProcessing(
                    sourceItem, lockOwner, false, true,
                    LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
            // A partial grant counts as failure. hasFailed receives the source flag and the source
            // item for both item arguments, and no target lock is tried.
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            } else
                locks = sourceLocks;

            // Besides the container, lockTargetBo returns the item it tried to lock, which is
            // passed to hasFailed when the grant is incomplete.
            Pair<LockContainer, Identifiable> result = lockTargetBo(
                    sourceObject, lockOwner, LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
            targetLocks = result.getOne();
            if (!targetLocks.areAllGranted()) {
                // Source locks are released before the failure is reported, so the failed object
                // does not go on holding its source.
                lockService.unlock(sourceLocks);
                return hasFailed(targetLocks, false, job, sourceItem, result.getTwo());
            } else
                locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks); // there might be this case when only first backup stage succeeded to lock
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The main run and the cleanup run both carry a fixed weight of 1.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }
}
