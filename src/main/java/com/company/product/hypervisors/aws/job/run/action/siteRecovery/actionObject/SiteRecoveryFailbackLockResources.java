/*
 * Locks the VM recorded as the failover target of an AWS site recovery failback item, so that
 * later steps of the same job work on it under the job's lock owner. run builds a LockOwner from
 * the job. It asks the inherited lockSourceVm for locks in the mode that getLockSourceExclusively
 * returns, and stores them in the inherited locks field only when all are granted. A partial grant
 * goes to hasFailed, and any throwable releases what was acquired and gives a retryable failure.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource.AbstractLockResources;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailbackLockResources")
@Scope("prototype")
public class SiteRecoveryFailbackLockResources extends AbstractLockResources {

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		// Declared outside the try so that the catch block can release locks taken before an
		// exception; it stays null if the failure happens before locking.
		LockContainer sourceLocks = null;
		try {
			final Job job = request.getJobRunContext().getJob();
			final LockOwner lockOwner = LockOwner.create(job);
			final CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();

			boolean lockSourceExclusively = getLockSourceExclusively();

			// For failback, the source is the VM recorded as this item's failover target, not the
			// job's source object.
			final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, request.getActionItemContext().getFailoverTargetVid());

			sourceLocks = lockSourceVm(job, lockOwner, sourceItem, lockSourceExclusively,
					LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, hvType);
			if (!sourceLocks.areAllGranted()) {
				// The same VM is passed for both item arguments because here the locked source and
				// the reported item are the same VM.
				return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
			}
			// The inherited field receives the locks only after every lock is granted.
			locks = sourceLocks;
			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			cleanupLocks(sourceLocks);
			// Unlike the check steps in this package, a failure while locking is marked retryable.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}
}
