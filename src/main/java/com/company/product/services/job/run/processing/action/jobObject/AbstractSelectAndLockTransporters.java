/*
 * Runs as a job object action in three phases that share state through two contexts: the job run
 * context supplies the ManageTransporterLoadState and the detection response, and the job object
 * context receives the lock response that the cleanup later reads and removes. Instance fields
 * keep the chosen transporter ids across reruns, so one instance is tied to one job object.
 * Subclasses decide the supported job types, the selection service and whether source or target
 * transporters are locked exclusively.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Selects and locks the source and target transporters of one job object. The main run takes the
 * locks, the cleanup releases them, and the post run cancels a load request of the object that
 * still waits. A rerun on the same instance asks for the transporters chosen before. Subclasses
 * supply the selection service of their hypervisor.
 */
public abstract class AbstractSelectAndLockTransporters extends AbstractJobObjectAction
        implements SupportsMainJoRun, SupportsCleanupJoRun, SupportsPostJoRun {

    /**
     * Used only by postRun, to cancel a waiting load request.
     */
    @Autowired
    protected TransporterService transporterService;

    /**
     * Set in the finally of run, so it is true after any attempt, even one that failed or threw.
     */
    private boolean hasRunOnce = false;
    /**
     * Set only after a selection that neither failed nor stopped.
     */
    private Long sourceTransporterId = null;
    /**
     * Stays null until the first successful selection; after a later failure it still holds the
     * earlier id.
     */
    private Long targetTransporterId = null;

    /**
     * The step shows WAITING while the transporters are chosen, and RUNNING again afterwards
     * whatever the outcome.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobRunContext.getJob();
            // Throws for an unsupported job type; the catch below turns that into a retryable
            // failure.
            assertSupportedJob(job, getSupportedJobTypes());

            final ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            // A missing load state is an error here, while the cleanup and postRun tolerate it.
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }
            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Looked up by the source object's vid and passed on unchanged in the selection
            // request.
            final LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));

            final int diskLoad = getDiskLoad(job.getType(), sourceObject);
            // WAITING is shown only from here on; an exception thrown earlier still reaches the
            // finally, which reports RUNNING.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            // A first run, or any run after attempts that ended without ids, sends a plain
            // request; a rerun after a success sends an again request naming the earlier ids.
            // Example: run 1 fails, run 2 sends a plain request and gets ids 7 and 9, run 3 asks
            // again for 7 and 9.
            final boolean againRequest = hasRunOnce && sourceTransporterId != null && targetTransporterId != null;
            final SelectAndLockTransportersRequest selectRequest = againRequest
                    ? new SelectAndLockTransportersAgainRequest().setSourceTransporterId(sourceTransporterId).setTargetTransporterId(targetTransporterId)
                    : new SelectAndLockTransportersRequest();
            // Both request kinds get the same fields; the lock flags come from the subclass hooks
            // and the disk count from getDiskLoad.
            selectRequest.setSrcInfo(jobObjectRunContext.getSrcInfo())
                    .setSourceObject(sourceObject)
                    .setSourceObjects(jobService.getSourceObjects(job))
                    .setHvType(job.getHvType())
                    .setLockSourceTransporter(isLockSourceTransporter(job.getType(), sourceObject))
                    .setLockTargetTransporter(isLockTargetTransporter(job.getType(), sourceObject))
                    .setDiskCount(diskLoad)
                    .setTransporterDetectionResponse(jobRunContext.getActionState(TransporterDetectionResponse.class))
                    .setTransporterLoadResult(transporterLoadResult)
                    .setJob(job)
                    .setJobType(job.getType())
                    .setActivity(activity)
                    .setStopListener(getStopListener());
            // The cast holds because selectRequest was built as an again request exactly when
            // againRequest is true.
            final SelectAndLockTransportersResponse response = againRequest
                    ? getService().selectAndLockTransportersAgain((SelectAndLockTransportersAgainRequest) selectRequest)
                    : getService().selectAndLockTransporters(selectRequest);

            // Stopped is checked before failed, and neither path sets the ids or the lock
            // response, so the cleanup will find nothing to unlock.
            if (response.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", response.getResult());
                return RunJobObjectActionResponse.stopped();
            }
            // Whether the failure may be retried is copied from the service response.
            if (response.isFailed()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", response.getResult());
                return RunJobObjectActionResponse.failed(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"))
                        .setCanRetry(response.isCanRetry());
            }

            // The ids are kept so a rerun of this instance can send an again request.
            sourceTransporterId = response.getSourceTransporter().getId();
            targetTransporterId = response.getTargetTransporter().getId();
            // Stored in the job object context, where the cleanup looks it up by its class to
            // unlock.
            jobObjectRunContext.addActionState(response);
            // Transporters are reported to the listener only after a plain selection.
            if (!againRequest) {
                request.getJobObjectRunListener().reportUsedTransporters(response.getSourceTransporter(), response.getTargetTransporter());
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable, including the missing-state error, ends as a retryable failure.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Runs on every path, including thrown errors, so later runs see that an attempt was
            // made.
            hasRunOnce = true;
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    /**
     * Releases the transporters the main run locked; nothing when it locked none.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final SelectAndLockTransportersResponse lockResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            // No lock response means the main run took no locks, or a cleanup already released
            // them.
            if (lockResponse == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            final ManageTransporterLoadState transporterLoadState = request.getParentContext().getActionState(ManageTransporterLoadState.class);
            // Without a load state the unlock request gets a null load result instead of failing.
            final LoadResult loadResult = transporterLoadState == null ? null
                    : transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(jobObjectRunContext.getSourceObject()));
            getService().unlockTransporters(new UnlockTransportersRequest()
                    .setTransporterLoadResult(loadResult)
                    .setTransporterLockResponse(lockResponse));
            // Removed after unlocking, so a second cleanup returns succeeded without unlocking
            // again; if the unlock throws, the state stays for another try.
            jobObjectRunContext.removeActionState(SelectAndLockTransportersResponse.class);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike run, a failed cleanup does not set canRetry.
            return RunJobObjectActionResponse.failed(t);
        }
    }

    /**
     * Cancels a load request of this object that still waits for transporters.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            final ManageTransporterLoadState transporterLoadState = request.getParentContext().getActionState(ManageTransporterLoadState.class);
            // No load state, or no load result for the object's vid, means there is nothing to
            // cancel and the post run succeeds.
            if (transporterLoadState != null) {
                final LoadResult loadResult = transporterLoadState.getSourceObjectToLoad()
                        .get(InventoryTypeService.toVid(request.getContext().getSourceObject()));
                if (loadResult != null) {
                    // The request id of the load result identifies which waiting request is
                    // cancelled.
                    transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
                }
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }

    /**
     * The disks the object puts on the transporters: its mappings to virtual disks that are not
     * skipped. An object without such mappings counts as one.
     */
    protected int getDiskLoad(Job.TYPE jobType, SourceObject sourceObject) {
        int diskLoad = 0;
        // Null mappings are treated like an empty list.
        if (sourceObject.getComponentMappings() != null) {
            for (ComponentMapping componentMapping : sourceObject.getComponentMappings()) {
                if (!componentMapping.isSkipped() && InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid())) {
                    diskLoad++;
                }
            }
        }
        // Example: two unskipped virtual disks and one skipped disk give 2; no mappings, or only
        // skipped or non-disk ones, give 1, so the selection never asks for zero disks.
        return diskLoad == 0 ? 1 : diskLoad;
    }

    /**
     * No transporter is locked exclusively unless a subclass says so.
     */
    protected boolean isLockSourceTransporter(Job.TYPE jobType, SourceObject sourceObject) {
        return false;
    }

    protected boolean isLockTargetTransporter(Job.TYPE jobType, SourceObject sourceObject) {
        return false;
    }

    /**
     * Used by run for the selection and by the cleanup for the unlock, so one service handles both
     * for the subclass's hypervisor.
     */
    protected abstract AbstractTransporterSelectionService getService();

    /**
     * Checked at the start of run by assertSupportedJob.
     */
    protected abstract Set<Job.TYPE> getSupportedJobTypes();
}
