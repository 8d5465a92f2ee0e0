/*
 * Records on the replica AMI which instance it was failed over to, which is the value that
 * failback steps read through getFailoverTargetVid. run reattaches the recovery object and loads
 * the AMI named by its source vid. It then copies the object's target vid onto the AMI and saves
 * it.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailoverSetTargetInstance")
@Scope("prototype")
public class SiteRecoveryFailoverSetTargetInstance extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
			Ami ami = InventoryUtils.get(gr, actionObject.getSourceVid());
			// If the AMI is no longer in inventory, nothing is saved and the step still succeeds.
			if (ami != null) {
				ami.setFailoverTargetVid(actionObject.getTargetVid());
				gr.save(ami);
			}
		} catch (Exception e) {
			alerter.error(e);
			return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
		}

		return RunSiteRecoveryActionItemResponse.succeeded();
	}
}
