/*
 * For BACKUP jobs, refreshes the existing target backup object from its repository and then
 * returns the result of the target repository check. The refresh is best-effort: its errors are
 * reported and swallowed, so the repository check still runs. Errors from the check itself become
 * a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforceEarlyPreconditions.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class BackupEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

    public final static String BEAN_NAME = "BackupEnforcePreconditionsBeforeLock";

    /**
     * Only BACKUP jobs are accepted, unlike the copy actions that also take recovery from tape.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            // Runs before the repository check and never throws, so the check happens even when
            // the refresh fails.
            refreshTargetBackupObject(jobObjectRunContext.getSourceObject());

            // The check's response is returned unchanged as the action's result.
            return checkTargetRepository(job, sourceObject);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Does nothing when the source object has no target vid or the target's repository reattaches
     * to null. Otherwise it asks jobRunPreConditionsService to refresh the backup from that
     * repository.
     */
    private void refreshTargetBackupObject(SourceObject sourceObject) {
        try {
            if (sourceObject.getTargetVid() == null)
                return;

            BackupObject targetBackupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            BackupRepository backupRepository = gr.reattach(targetBackupObject.getRepository());

            if (backupRepository == null)
                return;

            jobRunPreConditionsService.refreshBackupObject(backupRepository, targetBackupObject);
        } catch (Throwable t) {
            // Reported and swallowed, so a refresh problem never fails the action.
            alerter.error(t);
        }
    }
}
