/*
 * Locks the source backup object of a backup copy job before it is copied to tape. The action
 * reattaches the job's source object and resolves its source backup object. It then asks the
 * backup service for processing locks owned by the job. When every lock is granted the container
 * is kept in the inherited locks field; otherwise the inherited hasFailed builds the response. Any
 * Throwable releases the locks taken so far and returns a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * When backup is copy is run, then its source is locked - This JOA is for tape backup copy to lock its source.
 * 
 *
 */
@Component(BackupCopyToTapeLockResources.BEAN_NAME)
@Scope("prototype")
public class BackupCopyToTapeLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "BackupCopyToTapeLockResources";

    /**
     * Only backup copy jobs pass the type check in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest jobObjectRequest) {
        // Declared outside the try so the catch can release locks taken before a later throw.
        LockContainer srcLocks = null;

        try {
            Job job = jobObjectRequest.getContext().getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRequest.getContext().getSourceObject());
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            
            // The job is recorded as lock owner and BACKUP_COPY_JOB_RUN as the reason.
            srcLocks = backupService.lockBackupObjectForProcessing(sourceItem, LockOwner.create(job), false, true, LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
            
            // If any lock is refused, hasFailed gets the container, true, the job and the source
            // item in both object positions, and its response is returned without storing the
            // container in locks.
            if (!srcLocks.areAllGranted()) {
                return hasFailed(srcLocks, true, job, sourceItem, sourceItem);
            }
            
            // Stored in the inherited locks field only once all locks were granted.
            locks = srcLocks;

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Throwable is caught, so errors land here as well; if the failure came before
            // locking, srcLocks is still null and cleanupLocks receives that null.
            alerter.error(t);

            cleanupLocks(srcLocks);

            // The failed response allows a retry instead of failing the job for good.
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.backup.copy.to.tape.lock.resources.failed")).setCanRetry(true);
        }
    }
}
