/*
 * Selects and locks a source and target transporter for one site recovery object, and later
 * releases them. The main run reads the per-object load entry and the transporter detection result
 * that an earlier action left in the shared action run context. It counts the object's disks and
 * asks the subclass's selection service to pick and lock a pair, then stores the lock response in
 * the item context. The cleanup step reads that response back to unlock the pair, and the post
 * step cancels the object's waiting load request. The instance keeps the chosen ids, so a repeated
 * run asks the service for the same pair again.
 */
package com.company.product.services.job.run.processing.action.siteRecovery.actionObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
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
 * Subclasses supply the selection service and may override the disk count and the two lock flags;
 * everything else in the flow is shared.
 */
public abstract class AbstractSelectAndLockTransporters extends AbstractActionItemRunAction
		implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun,
		SupportsPostSiteRecoveryActionItemRun {

	@Autowired
	protected TransporterService transporterService;

	/**
	 * Set in the finally block of run, so it turns true after the first call whatever its outcome,
	 * including an exception.
	 */
	private boolean hasRunOnce = false;
	/**
	 * These ids are only assigned after a selection that neither failed nor stopped, and they are
	 * never cleared, so a later failed run leaves the previous pair in place.
	 */
	private Long sourceTransporterId = null;
	private Long targetTransporterId = null;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

			TransporterDetectionResponse transporterDetectionResponse = request.getActionRunContext()
					.getActionState(TransporterDetectionResponse.class);
			ManageTransporterLoadState transporterLoadState = request.getActionRunContext()
					.getActionState(ManageTransporterLoadState.class);

			// The state is expected to be added by an earlier job-level action; without it this
			// throws, and the catch below turns that into a retryable failure.
			if (transporterLoadState == null) {
				throw new JobRunnerException(
						Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
			}

			SourceObject actionObject = request.getSiteRecoveryObject();
			// Because the type is fixed to REPLICATION, the base getDiskLoad always takes its
			// counting branch here.
			Job.TYPE jobType = Job.TYPE.REPLICATION;

			// The entry is keyed by the object's vid and may be null when nothing was registered
			// for it; the null is passed to the service unchanged.
			LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad()
					.get(InventoryTypeService.toVid(actionObject));

			Job job = request.getJobRunContext().getJob();

			int diskLoad = getDiskLoad(jobType, actionObject);

			// An object with no counted disks fails before the service is called, and this failure
			// is not marked retryable.
			if (diskLoad < 1) {
				String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.disks");
				return RunSiteRecoveryActionItemResponse.failed().setReason(reason);
			}

			boolean lockSourceTransporter = isLockSourceTransporter(jobType, actionObject);
			boolean lockTargetTransporter = isLockTargetTransporter(jobType, actionObject);
			// Example: a first run locks source 5 and target 9 and saves them; a retry on this
			// instance then sends 5 and 9 in an again request instead of a fresh selection.
			boolean againRequest = hasRunOnce && (sourceTransporterId != null) && (targetTransporterId != null);

			SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
			EventConstants.ACTIVITY activity = SiteRecoveryActionUtils.getEventActivity(siteRecoveryAction);
			SelectAndLockTransportersResponse tlResult;

			if (againRequest) {
				tlResult = getService().selectAndLockTransportersAgain(new SelectAndLockTransportersAgainRequest()
						.setSourceTransporterId(sourceTransporterId).setTargetTransporterId(targetTransporterId)
						.setSrcInfo(actionItemContext.getSrcInfo())
						.setSourceObject(actionObject).setJobType(Job.TYPE.REPLICATION)
						.setHvType(siteRecoveryAction.getHvType())
						.setSourceObjects(request.getActionRunContext().getActionObjects())
						.setLockSourceTransporter(lockSourceTransporter)
						.setLockTargetTransporter(lockTargetTransporter)
						.setDiskCount(diskLoad)
						.setTransporterDetectionResponse(transporterDetectionResponse)
						.setTransporterLoadResult(transporterLoadResult)
						.setJob(job).setSiteRecoveryAction(siteRecoveryAction).setActivity(activity)
						.setStopListener(request.getProgressListener()));
			} else {
				tlResult = getService()
						.selectAndLockTransporters(new SelectAndLockTransportersRequest()
								.setSrcInfo(actionItemContext.getSrcInfo())
								.setSourceObject(actionObject)
								.setSourceObjects(request.getActionRunContext().getActionObjects())
								.setJobType(Job.TYPE.REPLICATION)
								.setHvType(siteRecoveryAction.getHvType())
								.setLockSourceTransporter(lockSourceTransporter)
								.setLockTargetTransporter(lockTargetTransporter)
								.setDiskCount(diskLoad)
								.setTransporterDetectionResponse(transporterDetectionResponse)
								.setTransporterLoadResult(transporterLoadResult)
								.setJob(job).setSiteRecoveryAction(siteRecoveryAction).setActivity(activity)
								.setStopListener(request.getProgressListener()));
			}

			// Stopped is checked before failed, so a response that is both is reported as stopped;
			// only a response that is neither falls through to store the result.
			if (tlResult.isFailed() || tlResult.isStopped()) {
				alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());

				if (tlResult.isStopped()) {
					return RunSiteRecoveryActionItemResponse.stopped();
				} else if (tlResult.isFailed()) {
					return RunSiteRecoveryActionItemResponse.failed()
							.setCanRetry(tlResult.isCanRetry())
							.setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
				}
			}

			sourceTransporterId = tlResult.getSourceTransporter().getId();
			targetTransporterId = tlResult.getTargetTransporter().getId();

			// Stored so runCleanupAfterMainRun can find this lock response and unlock the same
			// transporters.
			actionItemContext.addActionState(tlResult);

			// Only a fresh selection is reported to the job statistics, so an again request does
			// not report its pair a second time.
			if (againRequest == false) {
				request.getJobRunContext().getJobRunStatistics().reportUsedTransporters(
						tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
			}

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		} finally {
			hasRunOnce = true;
		}
	}

	/**
	 * FLASH_BOOT counts as one disk. Any other type counts component mappings that are not skipped
	 * and whose source vid is a virtual disk. Example: two disk mappings, one of them skipped,
	 * plus one non-disk mapping gives 1.
	 */
	protected int getDiskLoad(Job.TYPE jobType, SourceObject actionObject) {
		int diskLoad;

		switch (jobType) {
		case FLASH_BOOT:
			diskLoad = 1;
			break;
		default:
			diskLoad = 0;

			for (ComponentMapping cm : actionObject.getComponentMappings()) {
				if ((cm.isSkipped() == false) && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
					++diskLoad;
				}
			}

			break;
		}

		return diskLoad;
	}

	/**
	 * Defaults to no locking; subclasses override this to ask the service to lock the source
	 * transporter.
	 */
	protected boolean isLockSourceTransporter(Job.TYPE jobType, SourceObject actionObject) {
		return false;
	}

	/**
	 * Defaults to no locking; subclasses override this to ask the service to lock the target
	 * transporter.
	 */
	protected boolean isLockTargetTransporter(Job.TYPE jobType, SourceObject actionObject) {
		return false;
	}

	@Override
	public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
		try {
			SelectAndLockTransportersResponse tlResult = request.getActionItemContext()
					.getActionState(SelectAndLockTransportersResponse.class);

			// With no stored lock response, for example when the main run failed before storing
			// it, there is nothing to unlock and cleanup succeeds without calling the service.
			if (tlResult != null) {
				SourceObject actionObject = request.getSiteRecoveryObject();

				ManageTransporterLoadState transporterLoadState = request.getActionRunContext()
						.getActionState(ManageTransporterLoadState.class);

				// The missing-state check only applies when a lock response exists, and it fails
				// the cleanup with a retryable failure.
				if (transporterLoadState == null) {
					throw new JobRunnerException(
							Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
				}

				LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad()
						.get(InventoryTypeService.toVid(actionObject));

				getService().unlockTransporters(new UnlockTransportersRequest()
						.setTransporterLoadResult(transporterLoadResult)
						.setTransporterLockResponse(tlResult));
			}

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}

	@Override
	public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
		try {
			SourceObject actionObject = request.getSiteRecoveryObject();

			ManageTransporterLoadState transporterLoadState = request.getActionRunContext()
					.getActionState(ManageTransporterLoadState.class);

			// A missing state or a missing entry for this object is skipped silently; otherwise
			// the object's waiting load request is cancelled by its request id.
			if (transporterLoadState != null) {
				LoadResult loadResult = transporterLoadState.getSourceObjectToLoad()
						.get(InventoryTypeService.toVid(actionObject));

				if (loadResult != null) {
					transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
				}
			}

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * Service that performs the fresh selection, the again selection and the unlock for this
	 * subclass.
	 */
	protected abstract AbstractTransporterSelectionService getService();

	protected abstract Set<Job.TYPE> getSupportedJobTypes();
}
