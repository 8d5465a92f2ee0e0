/*
 * Spring action that asks JobRunAllocateBandwidthService for bandwidth on behalf of one job
 * object, then releases or stops that request later. run checks the job type, builds a request
 * UUID from the parent run context and the object run context, and keeps it on the instance.
 * runCleanupAfterMainRun and stop then pass that same UUID back to the service. Because of this,
 * run must come before cleanup for the two calls to address the same request. Any throwable in run
 * is logged and returned as a failure that cannot be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(AllocateBandwidth.BEAN_NAME)
@Scope("prototype")
public class AllocateBandwidth extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {
    public static final String BEAN_NAME = "AllocateBandwidth";

    @Autowired
    private JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    /**
     * run accepts only these six job types through assertSupportedJob; any other type throws
     * inside the try and ends as a non-retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.REPLICATION,
            Job.TYPE.REPLICA_FAILBACK,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    /**
     * Set by run and cleared after cleanup; stop() passes whatever value it holds at that moment,
     * including null.
     */
    private String requestUuid;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The UUID is stored before the service call, so a stop() that arrives while the
            // service is running can pass the same UUID.
            this.requestUuid = JobRunAllocateBandwidthService.createRequestUuid(jobObjectRunContext.getParentContext(), jobObjectRunContext);
            return jobRunAllocateBandwidthService.run(request, requestUuid);
        } catch (Throwable t) {
            alerter.error(t);
            // Every error here, from an unsupported job type to a service failure, is marked as
            // not retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response = jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, requestUuid);
        // Cleared after cleanup, so a later stop() on this instance passes null instead of the
        // released request's UUID.
        this.requestUuid = null;
        return response;
    }

    @Override
    public void stop() {
        super.stop();
        jobRunAllocateBandwidthService.stop(this.requestUuid);
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A constant weight of 3, whatever context is passed in.
        return 3;
    }
}
