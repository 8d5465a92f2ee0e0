/*
 * Reports to discovery that the target VM's volatile object is removed, after a successful AWS
 * recovery run that is not a test. run does nothing in test mode or when the item context did not
 * succeed. Otherwise it looks up the VM by the recovery object's target vid and reports the
 * removal. A VolatileObjectServiceException becomes an alert and a failed response.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsForgetVolatileObject")
@Scope("prototype")
public class SiteRecoveryForgetVolatileObject extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

	@Autowired
	protected HypervisorDiscoveryService hypervisorDiscoveryService;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		// Test runs and unsuccessful runs keep the volatile object, and both go straight to
		// success.
		if (!request.isTestMode() && request.getActionItemContext().isSuccess()) {
			SourceObject sourceObject = gr.reattach(request.getSiteRecoveryObject());
			VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
			try {
				hypervisorDiscoveryService.reportRemovalVirtualMachineVolatileObject(vm);
			} catch (VolatileObjectServiceException e) {
				alerter.error(e);
				return RunSiteRecoveryActionItemResponse.failed("");
			}
		}
		return RunSiteRecoveryActionItemResponse.succeeded();
	}
}
