/*
 * Selects and locks a source and a target transporter for one replication object during a site
 * recovery action item, then unlocks them in cleanup and cancels any pending load request in the
 * post run. The main run reads the transporter load state and the detection response from the
 * action run context and counts the disks to carry. It then asks the subclass's selection service
 * either for a fresh pair or, on a later run of the same instance, for the previously chosen pair
 * again. A successful response is stored in the item context, where the cleanup step finds it to
 * unlock. The instance keeps the chosen IDs and a run flag between calls, so what a call does
 * depends on whether this instance has run before.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply the selection service and may override the two lock flags and the disk count.
 * The three supported phases are run, runCleanupAfterMainRun and postRun.
 */
public abstract class AbstractSelectAndLockTransporters extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun, SupportsPostSiteRecoveryActionItemRun {
    @Autowired
    protected TransporterService transporterService;
    /**
     * Set in the finally block of run, so it becomes true after the first call whether that call
     * succeeded, failed or threw.
     */
    private boolean hasRunOnce = false;
    /**
     * Recorded only from a successful selection. A later failed run leaves the earlier IDs in
     * place, so the next run still takes the select-again path.
     */
    private Long sourceTransporterId = null;
    /**
     * Paired with sourceTransporterId; both must be non-null for a repeat selection.
     */
    private Long targetTransporterId = null;

    @Override public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

            TransporterDetectionResponse transporterDetectionResponse =
                    request.getActionRunContext().getActionState(TransporterDetectionResponse.class);

            ManageTransporterLoadState transporterLoadState =
                    request.getActionRunContext().getActionState(ManageTransporterLoadState.class);
            // Without the load state there is no load result to look up. The exception is caught
            // below and turned into a retryable failure.
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }

            JobObject replicationJobObject = actionItemContext.getReplicationJobObject();
            Job.TYPE jobType = replicationJobObject.getJob().getType();
            // The load result is looked up by the object's vid and is null when the map has no
            // entry for it; it is forwarded as found.
            LoadResult transporterLoadResult =
                    transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(replicationJobObject));

            Job job = request.getJobRunContext().getJob();
            // A count below one fails the item before any selection call is made. For example, a
            // non-flash-boot object whose disk mappings are all skipped gives 0.
            int diskLoad = getDiskLoad(jobType, replicationJobObject);
            if (diskLoad < 1) {
                String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.disks");
                return RunSiteRecoveryActionItemResponse.failed().setReason(reason);
            }

            boolean lockSourceTransporter = isLockSourceTransporter(jobType, replicationJobObject);
            boolean lockTargetTransporter = isLockTargetTransporter(jobType, replicationJobObject);

            // The repeat path is taken only when an earlier run on this instance recorded both
            // IDs. A first call, or a call after runs that never reached a successful selection,
            // builds a fresh request.
            boolean againRequest = this.hasRunOnce && this.sourceTransporterId != null && this.targetTransporterId != null;
            SiteRecoveryAction    siteRecoveryAction    = request.getSiteRecoveryActionWithDetails();
            EventConstants.ACTIVITY                                 activity                              = SiteRecoveryActionUtils.getEventActivity(siteRecoveryAction);
            SelectAndLockTransportersResponse selectAndLockResponse;
            if (againRequest) {
                // Carries the same fields as the fresh request below, plus the two previously
                // chosen IDs. Both requests send the job type REPLICATION; the object's actual job
                // type only shapes the disk count and the lock flags.
                SelectAndLockTransportersAgainRequest repeatSurfaceScanRequest = new SelectAndLockTransportersAgainRequest()
                        .setSourceTransporterId(this.sourceTransporterId)
                        .setTargetTransporterId(this.targetTransporterId)
                        .setSrcInfo(actionItemContext.getSrcInfo())
                        .setSourceObject(replicationJobObject)
                        .setSourceObjects(request.getActionRunContext().getReplicationJobObjects())
                        .setJobType(Job.TYPE.REPLICATION)
                        .setHvType(siteRecoveryAction.getHvType())
                        .setLockSourceTransporter(lockSourceTransporter)
                        .setLockTargetTransporter(lockTargetTransporter)
                        .setDiskCount(diskLoad)
                        .setTransporterDetectionResponse(transporterDetectionResponse)
                        .setTransporterLoadResult(transporterLoadResult)
                        .setJob(job)
                        .setPreferredJobOptions(replicationJobObject.getJob().getJobOptions())
                        .setSiteRecoveryAction(siteRecoveryAction)
                        .setActivity(activity)
                        .setStopListener(request.getProgressListener());

                selectAndLockResponse = getService().selectAndLockTransportersAgain(repeatSurfaceScanRequest);
            } else {
                SelectAndLockTransportersRequest selectAndLockRequest = new SelectAndLockTransportersRequest()
                        .setSrcInfo(actionItemContext.getSrcInfo())
                        .setSourceObject(replicationJobObject)
                        .setSourceObjects(request.getActionRunContext().getReplicationJobObjects())
                        .setJobType(Job.TYPE.REPLICATION)
                        .setHvType(siteRecoveryAction.getHvType())
                        .setLockSourceTransporter(lockSourceTransporter)
                        .setLockTargetTransporter(lockTargetTransporter)
                        .setDiskCount(diskLoad)
                        .setTransporterDetectionResponse(transporterDetectionResponse)
                        .setTransporterLoadResult(transporterLoadResult)
                        .setJob(job)
                        .setPreferredJobOptions(replicationJobObject.getJob().getJobOptions())
                        .setSiteRecoveryAction(siteRecoveryAction)
                        .setActivity(activity)
                        .setStopListener(request.getProgressListener());

                selectAndLockResponse = getService().selectAndLockTransporters(selectAndLockRequest);
            }

            // Stopped takes precedence over failed when both are set. A failure passes on the
            // service's retry flag with a fixed reason. When neither is set, execution continues
            // on to record the pair.
            if (selectAndLockResponse.isFailed() || selectAndLockResponse.isStopped()) {
                this.alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", selectAndLockResponse.getResult());
                if (selectAndLockResponse.isStopped()) {
                    return RunSiteRecoveryActionItemResponse.stopped();
                } else if (selectAndLockResponse.isFailed()) {
                    return RunSiteRecoveryActionItemResponse.failed()
                            .setCanRetry(selectAndLockResponse.isCanRetry())
                            .setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // Reached only for a response that is neither failed nor stopped. These IDs feed the
            // repeat path of the next run.
            this.sourceTransporterId = selectAndLockResponse.getSourceTransporter().getId();
            this.targetTransporterId = selectAndLockResponse.getTargetTransporter().getId();

            // Storing the response is what lets runCleanupAfterMainRun find and unlock this pair.
            // An item that failed before this point leaves nothing to unlock.
            actionItemContext.addActionState(selectAndLockResponse);
            // Used transporters are reported to the run statistics only on a fresh selection, so a
            // repeat selection does not report the pair again.
            if (!againRequest) {
                request.getJobRunContext().getJobRunStatistics().reportUsedTransporters(selectAndLockResponse.getSourceTransporter(), selectAndLockResponse.getTargetTransporter());
            }
        } catch (Throwable t) {
            // Any throwable, including the missing-state exception above, is logged and returned
            // as a retryable failure. hasRunOnce is still set by the finally block.
            this.alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        } finally {
            this.hasRunOnce = true;
        }

        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Flash boot counts as one disk regardless of mappings. Otherwise each non-skipped component
     * mapping whose source vid is a virtual disk adds one: mappings for a virtual disk, a skipped
     * virtual disk and a non-disk component give 1.
     */
    protected int getDiskLoad(Job.TYPE jobType, JobObject jobObject) {
        int diskLoad;
        switch (jobType) {
            case FLASH_BOOT:
                diskLoad = 1;
                break;
            default:
                diskLoad = 0;
                for (ComponentMapping componentMapping : jobObject.getComponentMappings()) {
                    if (componentMapping.isSkipped()) {
                        continue;
                    }

                    if (InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid())) {
                        diskLoad++;
                    }
                }
                break;
        }

        return diskLoad;
    }

    /**
     * By default neither side is locked. Subclasses override these two hooks, whose results go
     * into both the fresh and the repeat request.
     */
    protected boolean isLockSourceTransporter(Job.TYPE jobType, JobObject jobObject) {
        return false;
    }

    protected boolean isLockTargetTransporter(Job.TYPE jobType, JobObject jobObject) {
        return false;
    }

    /**
     * If the item context holds no selection response, nothing was locked and the step succeeds at
     * once. Otherwise it needs the load state again and hands the stored response and the object's
     * load result to the service to unlock.
     */
    @Override public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            SelectAndLockTransportersResponse selectAndLockTransportersResponse =
                    actionItemContext.getActionState(SelectAndLockTransportersResponse.class);
            if (selectAndLockTransportersResponse == null) {
                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            JobObject replicationJobObject = actionItemContext.getReplicationJobObject();

            ManageTransporterLoadState transporterLoadState =
                    request.getActionRunContext().getActionState(ManageTransporterLoadState.class);
            // A missing load state here raises an exception that is caught below, so
            // unlockTransporters is not called and a retryable failure is returned.
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }

            LoadResult transporterLoadResult =
                    transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(replicationJobObject));

            getService().unlockTransporters(new UnlockTransportersRequest()
                    .setTransporterLoadResult(transporterLoadResult)
                    .setTransporterLockResponse(selectAndLockTransportersResponse));
        } catch (Throwable t) {
            this.alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }

        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Cancels the waiting load request for this object when both a load state and a load result
     * for its vid exist. A missing state or result is not an error, and the step succeeds.
     */
    @Override public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            JobObject                        jobObject         = actionItemContext.getReplicationJobObject();

            ManageTransporterLoadState transporterLoadState =
                    request.getActionRunContext().getActionState(ManageTransporterLoadState.class);
            if (transporterLoadState != null) {
                LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(jobObject));
                if (loadResult != null) {
                    transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
                }
            }
        } catch (Throwable t) {
            // Errors from the cancel call are logged and returned as a retryable failure.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }

        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Supplied by the subclass; the same service handles the first selection, the repeat selection
     * and the unlock.
     */
    protected abstract AbstractTransporterSelectionService getService();

    protected abstract Set<Job.TYPE> getSupportedJobTypes();
}
