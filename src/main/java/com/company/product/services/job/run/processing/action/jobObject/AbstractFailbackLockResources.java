/*
 * Takes the locks a failback job object needs before processing. The source VM, whose vid comes
 * from the subclass, is locked first; the exclusive flag comes from the run context. If that lock
 * is denied, the step fails at once. Otherwise the source locks are kept in this.locks. When the
 * source object has a target vid that resolves to a VM, that VM is also locked exclusively and
 * bound to the thread. Success merges both lock sets into this.locks; denial releases the source
 * locks and reports the target failure. A throwable releases whatever was obtained and returns a
 * retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public abstract class AbstractFailbackLockResources extends AbstractLockResources {
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // These are declared outside the try so the catch block can release whichever locks were
        // obtained before the error.
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        Identifiable lockItem = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            LockOwner lockOwner = LockOwner.create(job);
            boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();

            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, getSourceVid(request));
            sourceLocks = lockSourceItem(job, lockOwner, sourceItem, lockSourceExclusively, LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN);
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }
            // this.locks holds just the source locks until the target lock succeeds, when it is
            // replaced by the merged set.
            this.locks = sourceLocks;

            // A null target vid, or one that no longer resolves to a VM, leaves targetLocks null,
            // and the step succeeds with source locks only.
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (targetItem != null) {
                    // The target is always locked exclusively, whatever lockSourceExclusively says
                    // for the source.
                    LockSourceItemForProcessingRequest lockRequest = new LockSourceItemForProcessingRequest()
                            .setLockOwner(lockOwner)
                            .setSourceObject(targetItem)
                            .setBindToThread(true)
                            .setExclusive(true)
                            .setLockReason(LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN);
                    targetLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(lockRequest);
                    lockItem = targetItem;
                }
            }

            if (targetLocks == null) {
                return RunJobObjectActionResponse.succeeded();
            }

            if (targetLocks.areAllGranted()) {
                this.locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
                return RunJobObjectActionResponse.succeeded();
            }

            // The already granted source locks are released before the failure is returned, so a
            // denied target does not leave the source locked.
            lockService.unlock(sourceLocks);
            return hasFailed(targetLocks, false, job, sourceItem, lockItem);

        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks);
            // Unlike the failback init and cleanup actions, an unexpected error here is marked
            // retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }

    }

    protected abstract String getSourceVid(RunJobObjectActionRequest request);
}
