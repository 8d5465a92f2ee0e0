/*
 * Main run of a failback lock action. It locks the action's source VM, exclusively or not
 * according to the system setting. When the action object names a target VM that is found, it also
 * locks that target exclusively. On success the held locks are kept in the inherited locks field
 * for the cleanup phase. A refused target lock releases the source locks before the failure is
 * reported, and any exception unlocks whatever was taken and yields a retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings({"Duplicates", "SameParameterValue"})
@Component("SiteRecoveryFailbackLockResources")
@Scope("prototype")
public class SiteRecoveryFailbackLockResources extends AbstractLockResources {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Declared before the try so the catch block can release locks taken before an exception.
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        Identifiable lockItem = null;
        try {
            Job job = request.getJobRunContext().getJob();
            SourceObject actionObject = request.getSiteRecoveryObject();
            LockOwner lockOwner = LockOwner.create(job);
            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();
            boolean lockSourceExclusively = getLockSourceExclusively();
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, actionObject.getSourceVid());

            sourceLocks = lockSourceVm(job, lockOwner, sourceItem, lockSourceExclusively, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, hvType);
            // A refused source lock is reported with isSource true, so reason1 or reason2 applies;
            // the locks field has not been set at this point.
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }

            // if it is here then the source locks were all granted
            this.locks = sourceLocks;

            // lock the target VM as well, if it exists
            if (actionObject.getTargetVid()!= null) {
                // The target is looked up with InventoryUtils.get rather than getExisting, and the
                // null check lets a target that isn't found fall through to a source-only success.
                VirtualMachine targetItem = InventoryUtils.get(gr, actionObject.getTargetVid());
                if (targetItem != null) {
                    // The target is always locked exclusively with reason REPLICATION_JOB_RUN. The
                    // source uses SITE_RECOVERY_ACTION and the configurable exclusive flag
                    // instead.
                    LockSourceItemForProcessingRequest lockRequest = new LockSourceItemForProcessingRequest().setLockOwner(lockOwner)
                                                                                                          .setSourceObject(targetItem)
                                                                                                          .setBindToThread(true)
                                                                                                          .setExclusive(
                                                                                                                           true)
                                                                                                          .setLockReason(LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
                    targetLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(lockRequest);
                    // lockItem records the target, so a refusal report names the target VM rather
                    // than the source.
                    lockItem = targetItem;
                }
            }

            // no target VM to lock, the source locks are enough
            if (targetLocks == null) {
                // Here locks holds only the source locks stored above, and cleanup will release
                // those.
                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            if (targetLocks.areAllGranted()) {
                // The merged container replaces the source-only one, so cleanup releases both VMs
                // through one unlock call.
                this.locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            // failed to lock the target, release the source locks
            lockService.unlock(sourceLocks);
            // Reported with isSource false, so reason3 or reason4 applies depending on whether the
            // blocker has an owner.
            return hasFailed(targetLocks, false, job, sourceItem, lockItem);

        } catch (Throwable t) {
            alerter.error(t);
            // Either container may still be null, depending on where the exception was thrown;
            // cleanupLocks skips nulls.
            cleanupLocks(sourceLocks, targetLocks);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
