/*
 * Runs as a post-run step after a job finishes. It maps the job's type to an IctService reason
 * and, when one applies, asks the ICT service to run synchronously on all jobs for the job's hv
 * type. Replication, real-time replication and backup jobs also raise an info alert and queue a
 * license compliance check for that job. Types with no mapping, and test site recoveries, produce
 * a skipped response. Any throwable is passed to alerter.error and the action still reports
 * success.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("RunIctAfterJobRun")
@Scope("prototype")
public class RunIctAfterJobRun extends AbstractJobAction implements SupportsPostRun {
    public static final String BEAN_NAME = "RunIctAfterJobRun";

    @Autowired
    private IctService ictService;
    @Autowired
    private LicensingService licensingService;


    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            var jobRunContext = request.getContext();
            var job = jobRunContext.getJob();

            // Stays null unless a case below sets it; null at the check further down means the
            // action is skipped.
            IctService.REASON reason = null;

            switch (job.getType()) {
                case REPLICATION:
                case REAL_TIME_REPLICATION:
                    reason = IctService.REASON.AFTER_REPLICATION_JOB_RUN;
                    break;
                case BACKUP:
                    reason = IctService.REASON.AFTER_BACKUP_JOB_RUN;
                    break;
                case BACKUP_COPY:
                    reason = IctService.REASON.AFTER_BACKUP_COPY_JOB_RUN;
                    break;
                case REPLICA_FAILOVER:
                case REAL_TIME_REPLICA_FAILOVER:
                    reason = IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN;
                    break;
                case REPLICA_FAILBACK:
                    reason = IctService.REASON.AFTER_REPLICA_FAILBACK_JOB_RUN;
                    break;
                // This is the last case, so no break is needed. The job execution is loaded by the
                // context's execution id only to tell test recoveries from real ones; a test
                // recovery keeps reason null and ends as skipped.
                case SITE_RECOVERY:
                    var jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
                    if (!jobExecution.isTestSiteRecovery()) {
                        reason = IctService.REASON.AFTER_SITE_RECOVERY_RUN;
                    }
            }
            if (reason != null) {
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, job.getHvType()));
                // The license check runs only for these three types; failover, failback, backup
                // copy and real site recovery get the ICT run alone.
                if (job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.REAL_TIME_REPLICATION ||
                    job.getType() == Job.TYPE.BACKUP) {
                    alerter.l7info("services.licensing.queueing.ict.job.run", request.getContext().getJob().getName());
                    licensingService.checkJobLicenseCompliance(request.getContext().getJob().getId());
                }
                return RunJobActionResponse.succeeded();
            }
            return RunJobActionResponse.skipped();
        } catch ( Throwable t ) {
            // Errors are only logged; the action still reports success.
            alerter.error(t);
            return RunJobActionResponse.succeeded();
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // Constant zero, whatever the job or context.
        return 0;
    }
}
