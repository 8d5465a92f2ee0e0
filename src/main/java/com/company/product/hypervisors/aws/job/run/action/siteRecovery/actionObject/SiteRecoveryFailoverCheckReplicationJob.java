/*
 * Checks, before an AWS failover, that everything the failover needs still exists. run first takes
 * the replication job object from the item context. Next comes the EC2 instance that this object
 * replicates, which must be in inventory and must still exist according to discovery. Last is the
 * AMI named by the recovery object's source vid. The first missing piece ends the check with a
 * failed response carrying a localized reason. When all are present the step succeeds, and an
 * unexpected throwable is alerted and returned as a non-retryable failure.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailoverCheckReplicationJob")
@Scope("prototype")
public class SiteRecoveryFailoverCheckReplicationJob extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	@Autowired
	private EventRenderingService eventRenderingService;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			SourceObject replicationSourceObject = request.getActionItemContext().getReplicationJobObject();
			// Without the replication job object there is no source vid to check, so the step
			// stops here.
			if (replicationSourceObject == null) {
				return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.parent.not.exist"));
			}
			Ec2Instance sourceInstance = InventoryUtils.get(gr, replicationSourceObject.getSourceVid());
			// One message covers both an instance absent from inventory and one that discovery no
			// longer finds.
			if (sourceInstance == null || !hypervisorDiscoveryService.exists(sourceInstance)) {
				// The VM type description fills the placeholder in the localized message.
				String sourceInstanceType = SiteRecoveryActionUtils.getVmTypeDescription(sourceInstance, eventRenderingService);
				return RunSiteRecoveryActionItemResponse.failed(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.source.vm.not.exist", sourceInstanceType));
			}
			// For failover, the recovery object's source vid names the replica AMI, not an
			// instance.
			Ami replicaAmi = InventoryUtils.get(gr, request.getSiteRecoveryObject().getSourceVid());
			if (replicaAmi == null) {
				return RunSiteRecoveryActionItemResponse
						.failed().setReason(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exist"));
			}
			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}
}
