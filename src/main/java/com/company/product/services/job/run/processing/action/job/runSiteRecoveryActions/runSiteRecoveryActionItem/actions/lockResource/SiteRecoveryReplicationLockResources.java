/*
 * Main run of a replication-based site-recovery lock action. It first locks the replica VM, and
 * the parent helper may stop a blocking replication job to do so; then it locks the source. A VM
 * source is locked as a VM, while any other source is treated as a backup object and its last
 * savepoint is locked instead. Both containers are merged into the locks field for cleanup. A
 * refused source lock releases the replica locks and reports a failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings({"Duplicates", "SameParameterValue"})
@Component("SiteRecoveryReplicationLockResources")
@Scope("prototype")
public class SiteRecoveryReplicationLockResources extends AbstractLockResources {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        try {
            Job job = request.getJobRunContext().getJob();
            // Source and target VIDs come from the replication job object in the action item
            // context, not from the site-recovery object.
            JobObject jobObject = request.getActionItemContext().getReplicationJobObject();
            LockOwner lockOwner = LockOwner.create(job);
            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();
            boolean lockSourceExclusively = getLockSourceExclusively();
            Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());

            // The replica is locked first; if that lock is refused, the source is never touched.
            targetLocks = lockReplicaForRecoveryVm(job, lockOwner, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, replicaVm, hvType);
            if (!targetLocks.areAllGranted()) {
                return hasFailed(targetLocks, false, job, sourceItem, replicaVm);
            }

            // if it is here then the replica locks were all granted
            this.locks = targetLocks;

            // The else branch needs the source to be a BackupObject. Any other type makes the cast
            // throw, and the catch turns that into a retryable failure.
            if (sourceItem instanceof VirtualMachine) {
                sourceLocks = lockSourceVm(job, lockOwner, ((VirtualMachine)sourceItem), lockSourceExclusively, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, hvType);
            } else {
                // backup object source: lock its last savepoint
                Savepoint sp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // The backup object is reattached inside a read so its last savepoint can
                        // be loaded.
                        BackupObject bo = gr.reattach((BackupObject) sourceItem);
                        return (T) bo.getLastSavepoint();
                    }
                });
                // The savepoint is locked with the same owner and reason as the replica, so the
                // two containers can be merged and released together.
                sourceLocks = backupService.lockSavepointForProcessing(sp, (BackupObject) sourceItem, lockOwner, false, true, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION);
            }

            if (sourceLocks.areAllGranted()) {
                // The merged container replaces the replica-only one, so cleanup releases both.
                this.locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            // failed to lock the source, release the replica locks
            lockService.unlock(targetLocks);
            // Reported with isSource true, so reason1 or reason2 applies. The source item is
            // passed both as the source and as the locked item.
            return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
        } catch (Throwable t) {
            alerter.error(t);
            // Either container may still be null, depending on where the exception happened;
            // cleanupLocks skips nulls.
            cleanupLocks(sourceLocks, targetLocks);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
