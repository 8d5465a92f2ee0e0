/*
 * Job-object action that selects and locks source and target transporters for one backup source
 * object. It uses the load plan and detection result read from the job run context. The first call
 * on an instance sends a full selection request and reports the chosen transporters. Later calls
 * on the same instance reuse the last target transporter id for both sides through the "again"
 * request. The result is stored as action state on the job object context for later steps, and the
 * listener shows WAITING during the call and RUNNING afterwards.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject;

import com.company.product.hypervisors.office365.job.run.action.transporter.Office365TransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {
    public static final String BEAN_NAME = "Office365SelectAndLockTransporters";

    @Autowired
    protected Office365TransporterSelectionService office365TransporterSelectionService;

    /**
     * Only backup jobs pass assertSupportedJob, which reads this set through getSupportedJobTypes.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
    /**
     * Every request asks for a load of one disk, whatever the source object holds.
     */
    private static final int DEFAULT_DISK_LOAD = 1;
    // flag used for speeding up tranporterId's selection, basing on previous call
    private boolean hasRunOnce = false;
    /**
     * Id of the target transporter from the last successful selection; together with hasRunOnce it
     * turns later calls into "again" requests. Both fields belong to the instance, so the shortcut
     * applies only when the same instance runs more than once.
     */
    private Long targetTransporterId = null;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            assertSupportedJob(job, getSupportedJobTypes());
            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            if (transporterLoadState == null) {
                // A missing load state throws here, and the outer catch turns that into a
                // retryable failure.
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Looked up by the source object's vid and passed on unchanged to either request kind.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));

            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);
            // WAITING is reported before a selection that may block; the finally block always
            // switches back to RUNNING, even after an exception.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            SelectAndLockTransportersResponse tlResult;

            // additional parameters are required due to speeding up transporterId's selection
            boolean againRequest = hasRunOnce && (targetTransporterId != null);
            // Both request kinds get every source object of the job, not only the current one.
            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

            if (againRequest) {
                // request repeated run reusing the previous target transporter
                tlResult = getService().selectAndLockTransportersAgain((SelectAndLockTransportersAgainRequest) new SelectAndLockTransportersAgainRequest()
                        .setSourceTransporterId(targetTransporterId)
                        .setTargetTransporterId(targetTransporterId)
                        .setSrcInfo(jobObjectRunContext.getSrcInfo())
                        .setSourceObject(sourceObject)
                        .setSourceObjects(sourceObjects)
                        .setHvType(job.getHvType())
                        .setLockSourceTransporter(lockSourceTransporter)
                        .setLockTargetTransporter(lockTargetTransporter)
                        .setDiskCount(DEFAULT_DISK_LOAD)
                        .setTransporterDetectionResponse(transporterDetectionResponse)
                        .setTransporterLoadResult(transporterLoadResult)
                        .setJob(job)
                        .setJobType(job.getType())
                        .setActivity(activity)
                        .setStopListener(getStopListener()));
            } else {
                // request first run with transporter load
                tlResult = getService().selectAndLockTransporters((SelectAndLockTransportersRequest) new SelectAndLockTransportersRequest()
                        .setSrcInfo(jobObjectRunContext.getSrcInfo())
                        .setSourceObject(sourceObject)
                        .setSourceObjects(sourceObjects)
                        .setHvType(job.getHvType())
                        .setLockSourceTransporter(lockSourceTransporter)
                        .setLockTargetTransporter(lockTargetTransporter)
                        .setDiskCount(DEFAULT_DISK_LOAD)
                        .setTransporterDetectionResponse(transporterDetectionResponse)
                        .setTransporterLoadResult(transporterLoadResult)
                        .setJob(job)
                        .setJobType(job.getType())
                        .setActivity(activity)
                        .setStopListener(getStopListener()));
            }
            // Stopped is checked before failed, so a result that is both returns stopped.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse.failed().setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }
            // set target transporter for optimized selection
            targetTransporterId = tlResult.getTargetTransporter().getId();
            // for further steps
            jobObjectRunContext.addActionState(tlResult);

            // Reported only after a full selection, so later runs that reuse the target
            // transporter do not report it again.
            if (!againRequest) {
                // for later visualization
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unexpected errors, including the missing-state case, are marked retryable. A failed
            // selection above takes its retry flag from the selection result instead.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Set even when the call failed, so the next call takes the "again" path whenever an
            // earlier success stored a target id.
            hasRunOnce = true;
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return office365TransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // This action counts with weight 3.
        return 3;
    }

    /**
     * Starts and finishes in the same logical step, WAIT_FOR_TRANSPORTER.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep() {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep() {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }
}
