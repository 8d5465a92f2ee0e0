/*
 * Selects and locks a source transporter and a target transporter for one NAS backup job object,
 * with NasTransporterSelectionService making the choice. The run reads transporter detection
 * results and per-object load state from the job run context. It then sends either a first request
 * or, on a rerun that already holds both transporter ids, an "again" request naming those same
 * transporters. A successful result is stored as action state on the job object context for later
 * actions, and the chosen ids stay in fields between reruns. Prototype scope means each bean
 * lookup gets a fresh instance with its own state.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject;

import com.company.product.hypervisors.nas.job.run.action.transporter.NasTransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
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

/**
 * Run context placeholder:
 * - JobObjectRunContext
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {
    public static final String BEAN_NAME = "NasSelectAndLockTransporters";

    @Autowired protected NasTransporterSelectionService nasTransporterSelectionService;

    /**
     * Only backup jobs are accepted by the assertSupportedJob check in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Each job object counts as one disk of load when transporters are requested.
     */
    private static final int DEFAULT_DISK_LOAD = 1;

    /**
     * Whether the action was previously executed.
     */
    private boolean hasRunOnce = false;
    /**
     * Reserves selected source transporter between reruns.
     */
    private Long sourceTransporterId = null;
    /**
     * Reserves selected target transporter between reruns.
     */
    private Long targetTransporterId = null;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();

            // This check comes first, before any state is read or reported; any exception it
            // raises reaches the catch below and becomes a retryable failure.
            assertSupportedJob(job, getSupportedJobTypes());

            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);

            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            // The load state is required, and without it the run fails with a retryable failure
            // through the catch. The detection response, by contrast, is not checked and is passed
            // on as it is.
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // The load result is looked up by the source object's vid; if the map has no entry,
            // null is passed to the service.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));

            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

            // WAITING covers the time spent waiting for transporters; the finally block always
            // switches back to RUNNING, whatever the outcome.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            // A rerun asks again only when an earlier run succeeded and stored both ids. For
            // example, a first run picks source 5 and target 7, and the next run requests 5 and 7
            // again. A first run that fails leaves the ids null, so the next run makes a fresh
            // selection.
            boolean againRequest = hasRunOnce && sourceTransporterId != null && targetTransporterId != null;

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
            SelectAndLockTransportersResponse tlResult;
            if (againRequest) {
                // Carries the same fields as the first request, plus the two previously chosen
                // transporter ids.
                tlResult = getService().selectAndLockTransportersAgain((SelectAndLockTransportersAgainRequest) new SelectAndLockTransportersAgainRequest()
                        .setSourceTransporterId(sourceTransporterId)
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
                        .setStopListener(getStopListener())
                );
            } else {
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
                        .setStopListener(getStopListener())
                );
            }

            // When the result is both stopped and failed, stopped wins. Both cases log a warning
            // first, and neither changes the stored ids.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse.failed().
                            setCanRetry(tlResult.isCanRetry()).
                            setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // Reached only on success. The ids are kept for reruns, and the stored result lets
            // later actions for this job object read the chosen transporters.
            sourceTransporterId = tlResult.getSourceTransporter().getId();
            targetTransporterId = tlResult.getTargetTransporter().getId();
            jobObjectRunContext.addActionState(tlResult);

            // Used transporters are reported only on the first selection, so a rerun that reuses
            // them does not report them twice.
            if (!againRequest) {
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Set even after a failure or an exception; without a prior success the ids remain
            // null, so the next run still makes a fresh selection.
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
        return nasTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Every NAS job object reports the same fixed weight, whatever its context.
        return 3;
    }
}
