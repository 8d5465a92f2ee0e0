/*
 * Removes the Ec2Instance created for a site recovery test run. Outside test mode, or when no
 * instance exists for the action object's target vid, the action reports skipped. If the run
 * action failed, the instance is destroyed at once and its removal is reported to hypervisor
 * discovery. Otherwise the target vid is handed to the test cleanup info through accountDestroyVm
 * and is not destroyed here. Any Throwable is alerted and returned as a failure that cannot be
 * retried.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsRemoveTestVm")
@Scope("prototype")
public class SiteRecoveryRemoveTestVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
	@Autowired
	private Ec2InstanceService ec2InstanceService;
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			// Only test runs leave a test instance to remove, so a normal run is skipped before
			// the site recovery object or the inventory is read.
			if (!request.isTestMode()) {
				return RunSiteRecoveryActionItemResponse.skipped();
			}

			SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

			Ec2Instance instance = InventoryUtils.get(gr, actionObject.getTargetVid());
			// A missing instance is not treated as an error, so a repeated cleanup reports skipped
			// instead of failed.
			if (instance == null) {
				return RunSiteRecoveryActionItemResponse.skipped();
			}

			if (isRunActionFailed(request)) {
				// The instance is destroyed before its removal is reported; if destroyInstance
				// throws, discovery is never told of the removal.
				ec2InstanceService.destroyInstance(instance);
				hypervisorDiscoveryService.reportRemovalVirtualMachineVolatileObject(instance);
			} else {
				SiteRecoveryTestCleanupInfo testCleanupInfo = getTestCleanupInfo(request);
				testCleanupInfo.accountDestroyVm(actionObject.getTargetVid());
			}

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Catching Throwable turns Errors into failed responses as well.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}
}
