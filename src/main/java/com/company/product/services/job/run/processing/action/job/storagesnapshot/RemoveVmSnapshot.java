/*
 * Unless the storage snapshot step is skipped or every source VM is a template, this action reads
 * the shared BackupFromStorageSnapshotInfo and passes it to the inherited cleanupVmSnapshot. Any
 * error gives a non-retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveVmSnapshot.BEAN_NAME)
@Scope("prototype")
public class RemoveVmSnapshot
        extends AbstractStorageSnapshotAction {
    public static final String BEAN_NAME = "StorageSnapshotRemoveVmSnapshot";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());

            // Runs before the skip checks, so an unsupported job type fails instead of being
            // skipped.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            if (isAllSourceVmTemplate(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            // Needs the info that InitStorageSnapshotCondition added to the run context.
            BackupFromStorageSnapshotInfo backupFromStorageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);

            cleanupVmSnapshot(job, backupFromStorageSnapshotInfo);

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Reports a fixed weight of 1 for its run step.
        return 1;
    }
}
