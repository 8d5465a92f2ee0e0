/*
 * Refreshes discovery data for the failback item's failover target VM before later steps use it.
 * run resolves that VM from the failover target vid and skips the refresh when it resolves to
 * null. Refresh errors go to the inherited handleException together with the current activity.
 * Anything else thrown is alerted and returned as a non-retryable failure.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.refresh.AbstractSiteRecoveryRefreshSourceObjectResources;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailbackRefreshActionObjectResources")
@Scope("prototype")
public class SiteRecoveryFailbackRefreshActionObjectResources extends AbstractSiteRecoveryRefreshSourceObjectResources {

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			final Job job = request.getJobRunContext().getJob();

			// The VM comes from the item context's failover target vid, not from getSourceObject.
			VirtualMachine sourceVm = resolveVm(request.getActionItemContext().getFailoverTargetVid());
			if (sourceVm != null) {
				try {
					hypervisorDiscoveryService.refresh(sourceVm, getStopListener());
				} catch (Exception e) {
					// This inner catch covers only the refresh call, so refresh errors get the
					// base class handling instead of the generic failure below.
					return handleException(job, sourceVm, e, request.getActionRunContext().getActivity());
				}
			}
			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}

	@Override
	protected SourceObject getSourceObject(RunSiteRecoveryActionItemRequest request) {
		// Returns null; run in this class works from the failover target vid rather than from a
		// source object.
		return null;
	}
}
