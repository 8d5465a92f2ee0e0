/*
 * Stops an AWS failover when the recovery object's source VM is already marked as failed over. run
 * reads that VM from inventory and checks its replication state. If the state is FAILOVER, it
 * describes the replication activity for the VM's hypervisor type, records the condition through
 * the inherited vmInFailoverState, and fails with a localized message. Otherwise the step
 * succeeds.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryCheckStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailoverCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailoverCheckStatus extends AbstractSiteRecoveryCheckStatus {

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			SourceObject actionObject = request.getSiteRecoveryObject();

			VirtualMachine vm = InventoryUtils.get(gr, actionObject.getSourceVid());
			// A VM missing from inventory passes this check; only a recorded FAILOVER state blocks
			// the action, so a VM that is already failed over is not failed over again.
			if (vm != null && vm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
				// The descriptor is built once and used both for the recorded event and for the
				// text of the failure message.
				JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, vm.getHvType());
				vmInFailoverState(request.getJobRunContext().getJob(),actionObject.getSourceVid(), jobTypeDescriptor);
				return RunSiteRecoveryActionItemResponse.failed(Lang.get("event.site.recovery.action.item.processing.vm.in.failover.state", jobTypeDescriptor.getSourceObject(true)));
			}
			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Any unexpected error here is reported as not retryable.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}
}
