/*
 * Gives the inherited site recovery cleanup its AWS failover details. The object type is a job
 * object, and the save point belongs to the replication job object's target VM. Power state is
 * left unchanged.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryCleanup;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailoverActionCleanup")
@Scope("prototype")
public class SiteRecoveryFailoverActionCleanup extends AbstractSiteRecoveryCleanup {

	@Override
	protected OBJECT_TYPE getObjectType() {
		return OBJECT_TYPE.JOB_OBJECT;
	}

	@Override
	protected String getVmVidOfSavePoint(RunSiteRecoveryActionItemRequest request) {
		return request.getActionItemContext().getReplicationJobObject().getTargetVid();
	}

	@Override
	protected boolean shouldRemoveTemporarySavePoint(RunSiteRecoveryActionItemRequest request) {
		// A temporary save point is removed only when a target VM exists, save point uuids were
		// recorded, and the run was in test mode or the action failed.
		return request.getSiteRecoveryObject().getTargetVid() != null
				&& request.getActionItemContext().getTemporarySavePointUuids() != null && isTestModeOrRunActionFailed(request);
	}

	/**
	 * Left empty, so this cleanup restores no power state.
	 */
	@Override
	protected void revertPowerState(RunSiteRecoveryActionItemRequest request) {
	}
}
