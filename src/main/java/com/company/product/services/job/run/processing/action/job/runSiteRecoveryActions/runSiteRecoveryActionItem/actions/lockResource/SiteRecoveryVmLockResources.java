/*
 * Locks the replica VM of a site recovery object for a site recovery action, and keeps the granted
 * lock container in the inherited locks field so later steps of the action item can rely on it.
 * The VM is read from inventory by the object's source vid. It is passed, with the job's lock
 * owner and the action's hypervisor type, to the inherited lock helper, and a partial grant is
 * turned into a failure response through hasFailed. Any exception is alerted, the locks taken so
 * far are handed to cleanupLocks, and a retryable failure is returned.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmLockResources")
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class SiteRecoveryVmLockResources extends AbstractLockResources {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Declared outside the try so the catch block can pass it to cleanupLocks; it stays null
        // if the throw happens before the lock call returns.
        LockContainer replicaLocks = null;
        try {
            Job job = request.getJobRunContext().getJob();
            SourceObject siteRecoveryObject = request.getSiteRecoveryObject();
            LockOwner lockOwner = LockOwner.create(job);
            final CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();

            // read source vm, 1 and only time
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, siteRecoveryObject.getSourceVid());

            // lock replica VM
            replicaLocks = lockReplicaForRecoveryVm(job,
                                                    lockOwner,
                                                    LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION,
                                                    replicaVm,
                                                    hvType);

            // check lock status
            if (!replicaLocks.areAllGranted()) {
                // failed
                return hasFailed(replicaLocks, true, job, replicaVm, replicaVm);
            }

            // track replica vm locking status
            locks = replicaLocks;
            // Only reached when every lock was granted, so the locks field is assigned on this
            // path alone and a partial grant never reaches it.
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(replicaLocks);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

}
