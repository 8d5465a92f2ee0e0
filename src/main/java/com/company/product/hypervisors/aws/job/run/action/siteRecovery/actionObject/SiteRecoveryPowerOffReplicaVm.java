/*
 * Powers off the failover target instance during AWS failback when the action is set to power off
 * its source VM. run reuses the inherited powerOffVm, but takes the VM from the item context's
 * failover target vid instead of the job's source.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.SiteRecoveryPowerOffSourceVm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsPowerOffReplicaVm")
@Scope("prototype")
public class SiteRecoveryPowerOffReplicaVm extends SiteRecoveryPowerOffSourceVm {

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			final boolean isPowerOffSourceVm = SiteRecoveryActionUtils.isPowerOffSourceVm(request.getSiteRecoveryActionWithDetails());
			if (!isPowerOffSourceVm) {
				// When the action settings do not ask for power off, the step reports skipped
				// rather than succeeded.
				return RunSiteRecoveryActionItemResponse.skipped();
			}
			// The replica to power off is the instance recorded as this item's failover target.
			VirtualMachine vm = InventoryUtils.getExisting(gr, request.getActionItemContext().getFailoverTargetVid());
			powerOffVm(vm);
			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Power off failures are not retried.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}
}
