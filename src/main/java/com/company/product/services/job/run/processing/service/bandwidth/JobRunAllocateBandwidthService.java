/*
 * Reserves network bandwidth for one job object before its data is copied, and releases it
 * afterwards. run works out a request weight: 1 for tape jobs, otherwise the disk count taken from
 * transporter load that an earlier action left on the object context. It sends an allocation keyed
 * by the request UUID and records the granted limit in the run statistics and as a
 * BandwidthAllocationState on the context. runCleanupAfterMainRun and stop act on the same UUID,
 * which createRequestUuid builds from the job and source object VIDs. Errors go to the alerter and
 * come back as failed responses instead of being thrown.
 */
package com.company.product.services.job.run.processing.service.bandwidth;

import com.company.product.services.bandwidth.core.BandwidthAllocationService;
import com.company.product.services.bandwidth.core.BandwidthAllocationServiceException;
import com.company.product.services.bandwidth.core.call.AllocateRequest;
import com.company.product.services.bandwidth.core.call.AllocateResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.JobObjectRequestPriority;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.JobObjectRequestWeight;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JobRunAllocateBandwidthService {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private BandwidthAllocationService bandwidthAllocationService;

    @Autowired
    private DataCopyProcessingService dataCopyProcessingService;

    /**
     * There are four outcomes. A request the allocation service skips gives skipped, and a valid
     * grant gives succeeded. An invalid grant gives stopped or a retryable failure. Any throwable,
     * including the missing-load case below, gives a failure that cannot be retried.
     */
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request, String requestUuid) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobExecutionStep jobExecutionStep = jobObjectRunContext.getJobExecutionStep();

            Job job = jobObjectRunContext.getJob();
            int disksToProcess;
            if (job.isTapeBackupRelated()) {
                disksToProcess = 1; // bandwidth allocation request for tape will always have weight 1
            } else {
                // Lookup for allocated load, so disksToProcess count can be calculated out of it.
                Map<Long, LoadDetailsHolder> allocatedLoadDetection = getAllocatedLoad(job, jobObjectRunContext);
                // Null means the expected transporter action state is not on the context. The
                // exception thrown here is caught at the end of the method and becomes a
                // non-retryable failure.
                if (allocatedLoadDetection == null) {
                    throw new FeatureNotSupportedException(Lang.get("services.job.task.not.exist.transporter"));
                }
                // The disk count taken from the allocated load becomes the weight of the
                // allocation request below.
                disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(false, allocatedLoadDetection, 0);
            }

            // Integer, so it may be null. It is combined with the job run start time to form the
            // request priority.
            Integer priority = jobObjectRunContext.getPriority();
            AllocateRequest allocateRequest = new AllocateRequest()
                    .setRequestUuid(requestUuid)
                    .setTargetVid(InventoryTypeService.toVid(job))
                    .setPriority(JobObjectRequestPriority.of(jobRunContext.getJobRunStatistics().getJobStarted(), priority))
                    .setWeight(JobObjectRequestWeight.of(disksToProcess));

            AllocateResponse response = bandwidthAllocationService.allocate(allocateRequest);
            if (response.isSkipped()) {
                return RunJobObjectActionResponse.skipped();
            }
            if (response.isValid()) {
                // The limit is recorded against the execution step id. It is also kept as action
                // state, which runCleanupAfterMainRun removes after deallocating.
                jobRunContext.getJobRunStatistics().reportAppliedBandwidthLimit(jobExecutionStep.getId(), response.getBandwidthAllocated());
                jobObjectRunContext.addActionState(new BandwidthAllocationState(response.getBandwidthAllocated()));
                return RunJobObjectActionResponse.succeeded();
            } else {
                // If the object was stopped while waiting, an invalid grant counts as stopped
                // rather than failed. Otherwise the failure may be retried, unlike the exception
                // path.
                return jobObjectRunContext.isStopped()
                        ? RunJobObjectActionResponse.stopped()
                        : RunJobObjectActionResponse.failed(Lang.get("services.jobrunner.jo.action.lock.bandwidth.fail")).setCanRetry(true);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Cleanup is skipped for a null UUID. Errors here may be retried, unlike errors in run.
     */
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request, String requestUuid) {
        try {
            if (requestUuid == null) {
                return RunJobObjectActionResponse.skipped();
            }

            bandwidthAllocationService.deallocate(requestUuid);
            request.getContext().removeActionState(BandwidthAllocationState.class);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Does nothing for a null UUID. Only BandwidthAllocationServiceException is caught and
     * alerted; other exceptions reach the caller.
     */
    public void stop(String requestUuid) {
        if (requestUuid != null) {
            try {
                bandwidthAllocationService.stop(requestUuid);
            } catch (BandwidthAllocationServiceException e) {
                alerter.error(e);
            }
        }
    }

    public static String createRequestUuid(JobRunContext context, JobObjectRunContext jobObjectRunContext) {
        // Joins the two VIDs with an underscore: a job VID J and a source object VID S give "J_S".
        return InventoryTypeService.toVid(context.getJob()) + '_' + InventoryTypeService.toVid(jobObjectRunContext.getSourceObject());
    }

    /**
     * Backup copy jobs read the load from the stored AssignTransporterLoadResponse, and every
     * other job type reads it from SelectAndLockTransportersResponse. The result is null when the
     * matching state is absent.
     */
    private Map<Long, LoadDetailsHolder> getAllocatedLoad(Job job, JobObjectRunContext jobObjectRunContext) {
        if (Job.TYPE.BACKUP_COPY == job.getType()) {
            AssignTransporterLoadResponse assignTransporterLoadResponse = jobObjectRunContext.getActionState(AssignTransporterLoadResponse.class);
            return assignTransporterLoadResponse == null ? null : assignTransporterLoadResponse.getAllocatedLoad();
        }
        SelectAndLockTransportersResponse selectAndLockTransportersResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        return selectAndLockTransportersResponse == null ? null : selectAndLockTransportersResponse.getAllocatedLoad();
    }
}
