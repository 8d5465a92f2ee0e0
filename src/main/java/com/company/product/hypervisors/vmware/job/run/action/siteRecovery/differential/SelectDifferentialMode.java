/*
 * Picks the differential tracking mode for one VMware replication as a site recovery action item
 * step. It reads the data copy state, retry counters and replication job object from the action
 * item context, checks the inventory for the source VM and the target, reads the source host's
 * license editions, and takes the tracking options from the replication job. All of these go into
 * one request to the VMware differential selection service. The response is stored back in the
 * context and mapped to success or failure. An unexpected exception becomes a retryable failure,
 * while a failure reported by the service cannot be retried.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.vmware.VmwareDifferentialSelectionService;
import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested from the
 * container.
 */
@Component("SiteRecoveryVmwareSelectDifferentialMode")
@Scope("prototype")
public class SelectDifferentialMode extends AbstractActionItemRunAction
								implements SupportsMainSiteRecoveryActionItemRun
{
	/**
	 * Makes the actual mode decision; this action only assembles its inputs and interprets the
	 * outcome.
	 */
	@Autowired VmwareDifferentialSelectionService differentialSelectionService;
	
	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request)
	{
		try 
		{
			final RunSiteRecoveryActionItemContext actionItemContext= 
				request.getActionItemContext();
			// May be null when no data copy state was recorded; the failure history below falls
			// back to an empty list in that case.
			final DataCopyExternalState dataCopyState = actionItemContext.getActionState(DataCopyExternalState.class);
			// This run's own job is sent as the request's job, while the tracking options further
			// down come from the replication job.
			final Job job= 
				gr.reattach(request.getJobRunContext().getJob());
			final JobObject replicationJobObject= 
				actionItemContext.getReplicationJobObject();
			// With no replication job object there is nothing to pick a mode for, so the step is
			// skipped rather than failed.
			if(replicationJobObject == null)
				return RunSiteRecoveryActionItemResponse.skipped();
			final Job replicationJob= 
				gr.reattach(replicationJobObject.getJob());
			// Skips non-VM sources before the cast to VirtualMachine below, which would otherwise
			// throw on them.
			if(!InventoryTypeService.isVm(replicationJobObject.getSourceVid())) 
				return RunSiteRecoveryActionItemResponse.skipped();
			final VirtualMachine sourceItem=
				(VirtualMachine)InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
			final boolean targetItemExists= 
				InventoryUtils.exists(gr, replicationJobObject.getTargetVid());
			final int retryCount= actionItemContext.getRetryCount();
			final int maxRetryCount= actionItemContext.getMaxRetryCount();
			// With maxRetryCount 3, retry 2 sets only this flag and retry 3 sets only the
			// last-retry flag; retries 0 and 1 set neither.
			final boolean isBeforeLastRetry= 
				(retryCount == maxRetryCount -1);
			final boolean isLastRetry= 
				(retryCount == maxRetryCount);
			// Reads the license editions of the source VM's discovery item inside a read closure
			final Boolean freeEsx=
				(Boolean)gr.readAndReturn(new ExecuteAndReturnClosure()
				{
					// Reattaches the captured source VM inside the read closure so its discovery
					// item can be loaded there, and boxes the license check as a Boolean.
					@Override
					public <T extends Object> T execute() throws Exception
					{
						final VirtualMachine sourceItem2= 
							gr.reattach(sourceItem);
						final VmwareDiscoveryItem discoveryItem= 
							sourceItem2.getDiscoveryItem();
						return 
							(T)Boolean.valueOf(
								VmwareUtils.hasEsxFreeLicense(
									discoveryItem.getLicenseEditions()
								)
							);
					}
				});
			// Never passes null to the request: an absent data copy state yields an immutable
			// empty history.
			final List<ExtendedCallResult.REASON> pluginFailureReasonHistory=
				(dataCopyState == null ? 
					Collections.<ExtendedCallResult.REASON>emptyList()
					: dataCopyState.getPluginFailureReasonHistory());
			final CommonConstants.HvType hvType= 
				request.getSiteRecoveryActionWithDetails().getHvType();
			final EventConstants.ACTIVITY activity=
				EventConstants.ACTIVITY.REPLICATION;
			final JobOptions jobOptions=
				replicationJob.getJobOptions();
			// Requested mode, fallback mode and fallback behavior all come from the replication
			// job's options, not from the running job.
			final AbstractGetDifferentialModeRequest differentialModeRequest=
				(new VmwareGetDifferentialModeRequest())
					.setFreeEsx(freeEsx)
					.setSourceVm(sourceItem)
					.setTargetExists(targetItemExists)
					.setJob(job)
					.setHvType(hvType)
					.setActivity(activity)
					.setRequestedMode(jobOptions.getDifferentialTrackingMode())
					.setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
					.setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior())
					.setNextLastRetry(isBeforeLastRetry)
					.setLastRetry(isLastRetry)
					.setPluginCallErrorHistory(pluginFailureReasonHistory)
					.setRetryCount(retryCount);
			final GetDifferentialModeResponse differentialModeResponse=
				differentialSelectionService.getDifferentialMode(differentialModeRequest);
			// The response is stored as action state before its success is checked, so it is kept
			// even when the step fails.
			actionItemContext.addActionState(differentialModeResponse);
			if(!differentialModeResponse.isSuccess())
			{
				/*
				 * If the action fails, the action item can't be retried.
				 */
				return 
					RunSiteRecoveryActionItemResponse.failed(differentialModeResponse.getReason())
						.setCanRetry(false);
			}
			return 
				RunSiteRecoveryActionItemResponse.succeeded();
		}
		catch(Throwable t)
		{
			// Any Throwable, including one from the inventory lookups, is reported and returned as
			// a retryable failure, unlike the non-retryable failure reported by the service above.
			alerter.error(t);
			return 
				RunSiteRecoveryActionItemResponse.failed(t)
					.setCanRetry(true);
		}
	}
}
