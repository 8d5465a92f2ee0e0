/*
 * Runs the data copy for a failback replication of one site recovery object through the Hyper-V
 * replication service. run() builds a plugin request from action states held in the contexts: the
 * plugin holder, the locked transporters and the differential mode. It runs the copy, retries once
 * in the same call if savepoint corruption or an invalid disk mapping is detected, and then
 * analyses the target. Savepoint UUIDs from that analysis are collected in the action item context
 * across runs. runCount counts calls on this instance and feeds the disk count chosen for each
 * request. Errors become retryable failures.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervFailbackReplicationDataCopy")
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyHyperv {

	@Autowired
	private HypervReplicationService replicationService;

	/**
	 * Incremented once per run() call in the finally block. Because the bean is prototype scoped,
	 * each new instance starts at 0.
	 */
	private int runCount = 0;

	@Override
	public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
		try {
			final JobRunContext context = request.getJobRunContext();
			final RunSiteRecoveryActionItemContext actionItemContext =
					request.getActionItemContext();

			final DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
			// A single start time feeds both the plugin request and the later target analysis, so
			// both refer to the same execution start.
			final RunDataCopyResponse runDataCopyResponse = runInternal(context,
					actionItemContext,
					executionStartTime,
					request);
			final RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);

			// Target analysis also runs when the copy was stopped, passing that flag on, so a
			// stopped run can still yield savepoint UUIDs.
			if (response.isSucceeded() || response.isStopped()) {
				final String savepointUuidList[] = replicationService.analyzeTargetObject(
						runDataCopyResponse,
						executionStartTime,
						request.getSiteRecoveryObject(),
						actionItemContext.getSrcInfo(),
						response.isStopped());
				
				if (savepointUuidList != null) {
					// The first batch of UUIDs replaces the empty value, and later batches are
					// appended, so UUIDs from repeated runs accumulate.
					if (request.getActionItemContext().getTemporarySavePointUuids() == null) {
						request.getActionItemContext().setTemporarySavePointUuids(savepointUuidList);
					} else {
						request.getActionItemContext().addTemporarySavePointUuids(savepointUuidList);
					}
				}
				
			}
			return response;
		} catch (final Throwable t) {
			alerter.error(t);
			// Unlike the reconfigure step, failures here, thrown ones included, are marked
			// retryable.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		} finally {
			// runCount is increased in finally, so failed runs count too and the next
			// determineProcessedDiskCount call sees the higher value.
			runCount++;
		}

	}

	@Override
	public int getRunWeight() {
		return 100;
	}

	@Override
	public int getPostRunWeight() {
		return 2;
	}

	private RunDataCopyResponse runInternal(final JobRunContext context,
			final RunSiteRecoveryActionItemContext actionItemContext,
			final DateTime executionStartTime,
			final RunSiteRecoveryActionItemRequest runActionItemRequest) throws Exception {
		RunDataCopyRequest request = createDataCopyRequest(actionItemContext,
				context,
				executionStartTime,
				getLastFailureReason(actionItemContext),
				runActionItemRequest);

		RunDataCopyResponse response = runDataCopyCall(request);

		// A differential tracking error is never retried in place; it can only switch off retry.
		// The in-place retry below happens only for other errors.
		if (response.hasPluginReason(
				ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
			prohibitRetryOnDifferentialError(actionItemContext, response);
		} else {
			final SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
			// detectVm is evaluated first, and when it returns true the disk mapping check is not
			// called at all. Either check being true triggers exactly one more attempt.
			if (savepointCorruptionHandlingService.detectVm(
					runActionItemRequest.getSiteRecoveryObject(),
					response)
					|| dataCopyProcessingService.detectInvalidDiskMappingError(
							srcInfo,
							response,
							getStopListener())) {

				// The request is built again rather than reused, reading the last failure reason
				// afresh. runCount is unchanged, because the finally block has not run yet.
				request = createDataCopyRequest(actionItemContext,
						context,
						executionStartTime,
						getLastFailureReason(actionItemContext),
						runActionItemRequest);
				response = runDataCopyCall(request);
			}
		}
		return response;
	}

	private RunDataCopyRequest createDataCopyRequest(
			final RunSiteRecoveryActionItemContext actionItemContext,
			final JobRunContext context,
			final DateTime executionStartTime,
			final ExtendedCallResult.REASON lastPluginFailureReason,
			final RunSiteRecoveryActionItemRequest request) throws Exception {

		final HypervisorPluginHolder holder =
				context.getActionState(HypervisorPluginHolder.class);

		final SelectAndLockTransportersResponse detectionResponse =
				actionItemContext.getActionState(SelectAndLockTransportersResponse.class);

		final GetDifferentialModeResponse differentialModeResponse =
				actionItemContext.getActionState(GetDifferentialModeResponse.class);

		final SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
		final JobService pluginJobService =
				holder.getJobService(srcInfo.getHvType());

		// The count depends on whether the last plugin failure was a generic transporter error,
		// the load allocated by transporter selection, and how many runs this instance has made.
		final int disksToProcess =
				dataCopyProcessingService.determineProcessedDiskCount(
						ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR
								== lastPluginFailureReason,
						detectionResponse.getAllocatedLoad(),
						runCount);

		final Job job = context.getJob();

		final JobExecution jobExecution = gr.get(JobExecution.class,
				context.getJobExecutionId());

		final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(
				new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {

						final BasicAccountInfo accountInfo =
								BasicAccountInfo.createSystem();

						final SourceObject sourceObject =
								gr.reattach(request.getSiteRecoveryObject());

						final VirtualMachine sourceItem =
								(VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

						// targetItem uses get rather than getExisting and may be null.
						// getFailbackName then falls back to names taken from the source VM.
						final VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(
								gr, sourceObject.getTargetVid());

						final JobOptions.APP_AWARE_MODE appAwareMode =
								job.getJobOptions().getApplicationAwareMode();

						// App awareness needs both a job mode other than NONE and the flag on the
						// source object. For example, VSS_IGNORE_ERRORS with the flag off gives
						// false for both values, and VSS_IGNORE_ERRORS with the flag on gives true
						// for both.
						final boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode)
								&& sourceObject.getAppAwareEnabled();
						final boolean appAwareIgnoreErrors =
								useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

						final String targetName = getFailbackName(sourceItem, targetItem);

						final SiteRecoveryActionItemProgressListener processListener =
								new SiteRecoveryActionItemProgressListener(alerter,
										runAsService,
										sourceItem.getName(),
										targetName,
										accountInfo,
										request.getActionItemContext()
												.getProgressListener());

						final SiteRecoveryCustomStateListenerImpl customStateListener =
								new SiteRecoveryCustomStateListenerImpl(alerter,
										runAsService,
										gr,
										sourceObject,
										accountInfo);

						final SiteRecoveryActionItemStopListener stopListener =
								new SiteRecoveryActionItemStopListener(context);

						final boolean agentInstalled =
								actionItemContext.hasActionState(AgentHolder.class);
						// The quiescing service is wired to this run's stop listener and
						// initialised only when an AgentHolder state is present. Otherwise null is
						// passed to the plugin call instead of the service.
						if (agentInstalled) {
							((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
							((QuiescingServiceImpl) quiescingService).init(actionItemContext);
						}
						// Options attached to the site recovery action take precedence. The job's
						// own options are used only when the action has none.
						final JobOptions jobOptions =
								request.getSiteRecoveryActionWithDetails().getOptions() == null
										? job.getJobOptions()
										: request.getSiteRecoveryActionWithDetails().getOptions();
						return (T) replicationService.prepareReplicationPluginCall(
								EventConstants.ACTIVITY.REPLICATION,
								executionStartTime,
								job,
								jobExecution,
								jobOptions,
								sourceObject,
								sourceItem,
								targetName,
								detectionResponse.getSourceTransporter(),
								detectionResponse.getTargetTransporter(),
								disksToProcess,
								request.isTestMode(),
								actionItemContext.isSkipSwap(),
								false,
								differentialModeResponse.getDifferentialTrackingMode(),
								differentialModeResponse.getDifferentialTrackingFallbackAction(),
								differentialModeResponse.isResetHypervisorBeforeRun(),
								processListener,
								customStateListener,
								stopListener,
								null,
								agentInstalled ? quiescingService : null,
								useAppAware,
								appAwareIgnoreErrors);
					}
				});

		// The plugin request built inside the closure is combined with the source info and the
		// plugin job service chosen by hypervisor type.
		final RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo)
				.setPluginRequest(pluginJobRequest)
				.setPluginJobService(pluginJobService);

		return runDataCopyRequest;
	}

	@Override
	protected void closeLastPluginCall(final SourceObject sourceObject,
			final RunSiteRecoveryActionItemContext actionItemContext)
					throws JobRunnerException {

		// The target is applied to the last plugin job before the inherited close logic runs on
		// it.
		final com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();

		replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);

		super.closeLastPluginCall(sourceObject, actionItemContext);
	}

	/**
	 * Prefers the existing target VM's name, then the name saved in the source VM's OriginalInfo,
	 * then the source name plus the localized failback suffix. If OriginalInfo exists but has no
	 * name, null is returned.
	 */
	private String getFailbackName(final VirtualMachine sourceVm, final VirtualMachine targetVm) {
		String vmName = targetVm != null ? targetVm.getName() : null;
		if (vmName == null) {
			final OriginalInfo originalInfo = sourceVm.getOriginalInfo();
			vmName = originalInfo != null
					? originalInfo.getName()
					: sourceVm.getName()
							+ Lang.get("services.job.utils.failback");
		}
		return vmName;
	}
}
