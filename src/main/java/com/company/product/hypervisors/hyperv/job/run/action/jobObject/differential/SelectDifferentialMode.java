/*
 * Picks the differential tracking mode for one job object of a backup, replication or
 * replica-failback job. It gathers the requested mode, fallback mode and fallback behavior, the
 * retry position and earlier plugin failure reasons, then hands them to the Hyper-V differential
 * selection service. The service's response is stored in the run context's action state for later
 * actions. A negative answer fails the action without retry, while any thrown error is reported
 * and fails the action with retry allowed.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.differential.HypervDifferentialSelectionService;
import com.company.product.hypervisors.hyperv.job.run.action.differential.call.HypervGetDifferentialModeRequest;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Action which selects the differential tracking mode for the Hyper-V provider.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun
{
	/**
	 * Spring registers the bean under this name, and with prototype scope each lookup gets a new
	 * instance.
	 */
	public static final String BEAN_NAME = "HypervSelectDifferentialMode";

	@Autowired
	private HypervDifferentialSelectionService differentialSelectionService;

	/**
	 * run passes this set to assertSupportedJob before selecting any mode.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
			Job.TYPE.BACKUP,
			Job.TYPE.REPLICATION,
			Job.TYPE.REPLICA_FAILBACK);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		try
		{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class);

			Job job = gr.reattach(jobObjectRunContext.getJob());
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			// The source VM is fetched with getExisting, but the target is only checked for
			// existence and passed on as a flag.
			final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());

			int retryCount = jobObjectRunContext.getRetryCount();
			int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
			// Example: with maxRetryCount 3, retryCount 2 sets isBeforeLastRetry and retryCount 3
			// sets isLastRetry; with maxRetryCount 0, the first run already counts as the last
			// retry.
			boolean isBeforeLastRetry = (retryCount == maxRetryCount - 1);
			boolean isLastRetry = (retryCount == maxRetryCount);

			JobOptions jobOptions = job.getJobOptions();
			// These NONE defaults remain only when a failback source VM has no original info.
			JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
			JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
			JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;
			if (job.getType() == Job.TYPE.REPLICA_FAILBACK)
			{
				// For failback the requested settings come from the source VM's original info, not
				// the job options. The closure reattaches the VM and initializes that info before
				// returning it.
				OriginalInfo originalInfo = gr.readAndReturn(new ExecuteAndReturnClosure()
				{
					@Override
					public <T> T execute() throws Exception
					{
						VirtualMachine sourceItem1 = gr.reattach(sourceItem);
						gr.initialize(sourceItem1.getOriginalInfo());
						return (T)sourceItem1.getOriginalInfo();
					}
				});
				if (originalInfo != null)
				{
					requestedMode = originalInfo.getDifferentialTrackingMode();
					requestedFallbackMode = originalInfo.getDifferentialTrackingFallbackMode();
					requestedFallbackBehavior = originalInfo.getDifferentialTrackingFallbackBehavior();
				}
			}
			else
			{
				requestedMode = jobOptions.getDifferentialTrackingMode();
				requestedFallbackMode = jobOptions.getDifferentialTrackingFallbackMode();
				requestedFallbackBehavior = jobOptions.getDifferentialTrackingFallbackBehavior();
			}

			// If no data copy state exists yet, an empty failure history is sent.
			List<ExtendedCallResult.REASON> pluginFailureReasonHistory = (dataCopyState == null) ? Collections.<ExtendedCallResult.REASON>emptyList() : dataCopyState.getPluginFailureReasonHistory();

			AbstractGetDifferentialModeRequest differentialModeRequest = new HypervGetDifferentialModeRequest()
				.setSourceVm(sourceItem)
				.setTargetExists(targetItemExists)
				.setJob(job)
				.setHvType(job.getHvType())
				.setActivity(activity)
				.setNextLastRetry(isBeforeLastRetry)
				.setLastRetry(isLastRetry)
				.setPluginCallErrorHistory(pluginFailureReasonHistory)
				.setRetryCount(retryCount)
				.setRequestedMode(requestedMode)
				.setRequestedFallbackMode(requestedFallbackMode)
				.setRequestedFallbackBehavior(requestedFallbackBehavior);

			GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);

			// The response is stored even when it reports failure, so later actions can read the
			// outcome.
			jobObjectRunContext.addActionState(differentialModeResponse);

			if (!differentialModeResponse.isSuccess())
			{
				// A failed selection is final for this run and is not retried.
				return RunJobObjectActionResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
			}

			return RunJobObjectActionResponse.succeeded();
		}
		catch (Throwable t)
		{
			// Any throwable, including one raised by the job type check, is reported and left
			// retryable.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}
}
