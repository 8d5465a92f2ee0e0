/*
 * Decides the differential tracking mode for one job object of a vCloud backup, replication or
 * replica-failback job, or skips the decision for backup objects and vApps. run reattaches the job
 * and source object, reads the inventory, and gathers retry position, the job's requested mode and
 * fallback options, and any earlier plugin failure reasons. It passes all of these in one request
 * to VmwareDifferentialSelectionService and stores the service's response in the run context as
 * action state. A refusal by the service is reported as a non-retryable failure, while any thrown
 * error becomes a retryable one.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.shared.vmware.VmwareDifferentialSelectionService;
import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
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
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance each time the bean is obtained by BEAN_NAME,
 * so injected and inherited fields are not shared between runs.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun
{
	public static final String BEAN_NAME = "VcloudSelectDifferentialMode";

	@Autowired
	private VmwareDifferentialSelectionService differentialSelectionService;

	//region CONFIGURATION
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
		CollectionUtils.set(
			Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILBACK);
	//endregion

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		try
		{
			final JobObjectRunContext context = request.getContext();

			// This state may be absent; a null here is turned into an empty failure history
			// further down.
			final DataCopyExternalState dataCopyExternalState = context.getActionState(DataCopyExternalState.class);

			final Job job = gr.reattach(context.getJob());

			// Only BACKUP, REPLICATION and REPLICA_FAILBACK are listed in SUPPORTED_JOB_TYPE; if
			// this check throws, the catch block below reports a retryable failure.
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			final SourceObject sourceObject = gr.reattach(context.getSourceObject());

			// Once the skip cases below are excluded, the request builder casts this item to
			// VirtualMachine; any other type throws ClassCastException, which also ends in the
			// retryable catch path.
			final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

			// Backup objects and vApps return skipped before anything is added to the context, so
			// no mode response exists for them.
			if (sourceItem instanceof BackupObject || VcloudJobUtils.isVapp(sourceObject.getSourceVid()))
			{
				return RunJobObjectActionResponse.skipped();
			}

			final boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());

			final int retryCount = context.getRetryCount();
			final int maxRetryCount = context.getMaxRetryCount();
			// With maxRetryCount 3, retry 2 sets nextLastRetry and retry 3 sets lastRetry, and
			// every other count leaves both false; with maxRetryCount 0, retry 0 sets only
			// lastRetry.
			final boolean nextLastRetry = retryCount == maxRetryCount - 1;
			final boolean lastRetry = retryCount == maxRetryCount;


			final JobOptions jobOptions = job.getJobOptions();
			final JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = jobOptions.getDifferentialTrackingMode();
			final JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = jobOptions.getDifferentialTrackingFallbackMode();
			final JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = jobOptions.getDifferentialTrackingFallbackBehavior();

			// An empty list stands in for missing state, so the service always receives a non-null
			// history.
			final List<ExtendedCallResult.REASON> pluginFailureReasonHistory =
				dataCopyExternalState == null
				? java.util.Collections.emptyList()
				: dataCopyExternalState.getPluginFailureReasonHistory();

			// Each setter returns the request so the chain builds it in one expression; the
			// free-ESX flag is always false on this path.
			final AbstractGetDifferentialModeRequest differentialModeRequest =
				new VmwareGetDifferentialModeRequest()
					.setFreeEsx(false)
					.setSourceVm((VirtualMachine) sourceItem)
					.setTargetExists(targetItemExists)
					.setJob(job)
					.setHvType(job.getHvType())
					.setActivity(activity)
					.setNextLastRetry(nextLastRetry)
					.setLastRetry(lastRetry)
					.setPluginCallErrorHistory(pluginFailureReasonHistory)
					.setRetryCount(retryCount)
					.setRequestedMode(requestedMode)
					.setRequestedFallbackMode(requestedFallbackMode)
					.setRequestedFallbackBehavior(requestedFallbackBehavior);

			final GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);

			// The response is stored whether it succeeded or not, in the same action-state store
			// that DataCopyExternalState was read from above.
			context.addActionState(differentialModeResponse);

			if (differentialModeResponse.isSuccess())
			{
				return RunJobObjectActionResponse.succeeded();
			}
			else
			{
				// A refusal from the selection service is final for this job object; only
				// exceptions caught below allow a retry.
				return RunJobObjectActionResponse.failed(differentialModeResponse.getReason())
												 .setCanRetry(false);
			}
		}
		catch (final Throwable t)
		{
			// Catching Throwable also covers Errors, so every failure inside run is alerted and
			// returned as a response instead of propagating.
			alerter.error(t);

			return RunJobObjectActionResponse.failed(t)
											 .setCanRetry(true);
		}
	}
}
