/*
 * Main precondition run for backup jobs. It accepts only the BACKUP job type and runs the ICT on
 * the source object. A FAIL result becomes a failed response and a SKIP result becomes a skipRun
 * response, both retryable as the ICT response says. The target repository attachment is then
 * checked. Unless a storage snapshot is in use, the existing target backup is also checked. Any
 * Throwable becomes a failed response with retry allowed.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public abstract class AbstractEnforcePreconditionsForBackupJob extends AbstractEnforcePreconditionsForBackups {

    /**
     * Protected and static, so subclasses share this set of allowed job types.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object from the context is reattached before its vids are read.
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            // Resolved with getExisting and handed to runIctOnJobObject, which uses it only to
            // plan a discovery-item refresh.
            final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
            // Both FAIL and SKIP copy shouldRetry from the ICT response and share the ICT reason
            // text. Any other run value continues to the repository checks.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry()).setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry()).setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            //check target repository
            if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceObject.getTargetStorageVid(), true)) {
                // This check first interrupts maintenance on the target repository, then tests
                // attachment with isTarget true. A failure here cannot be retried.
                return RunJobObjectActionResponse.failed().setReason(Lang.get("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent")).setCanRetry(false);
            }

            //check target backup
            if (!isUsedStorageSnapshot(jobObjectRunContext)) {
                // The target backup is checked only when the object already has a target vid and
                // no storage snapshot is used.
                if (sourceObject.getTargetVid() != null) {
                    checkTargetBackup(job, sourceObject);
                }
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike an explicit repository failure, an unexpected exception is reported as
            // retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
