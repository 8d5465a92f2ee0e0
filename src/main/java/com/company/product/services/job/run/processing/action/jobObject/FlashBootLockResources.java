/*
 * Locks the savepoint a flash boot job object uses and releases that lock once the object is no
 * longer running a VM. The main run does its work only while the job-level FlashBootJobState is
 * STARTING. It resolves the backup object and its savepoint, asks the backup service to lock them,
 * and stores the granted locks in the state's map keyed by source object id. The cleanup run
 * releases and removes that same map entry. It does nothing if the object's runtime status is
 * RUNNING_VM, in which case the locks stay held. The state map is the only thing linking the two
 * runs.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootLockResources.BEAN_NAME)
@Scope("prototype")
public class FlashBootLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "FlashBootLockResources";

    private static final Set<Job.TYPE>
            SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);

    /**
     * Only sources of the BACKUP_OBJECT resource type are accepted. The cast lets the set be typed
     * as Set<HasTypeId>.
     */
    private static final Set<HasTypeId>
            SUPPORTED_JO_TYPE = CollectionUtils.set((HasTypeId) ResourceConstants.TYPE.BACKUP_OBJECT);


    @Override
    @SuppressWarnings("unchecked")
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try, so the catch block can pass on whatever locks exist when a
        // failure occurs. The value is still null if the failure came before the lock call.
        LockContainer sourceLocks = null;

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // Locks are requested only in the STARTING state; in any other state the action
            // succeeds without locking.
            FlashBootJobState state = jobRunContext.getActionState(FlashBootJobState.class);
            if (state.getState() != FlashBootJobState.STATE.STARTING) {
                return RunJobObjectActionResponse.succeeded();
            }

            LockOwner lockOwner = LockOwner.create(job);

            final BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // When the savepoint VID resolves to nothing, the backup object's last savepoint is
            // used instead. It is read from a reattached copy inside a resolver closure.
            Savepoint sp = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            if (sp == null) {
                sp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = gr.reattach(sourceItem);
                        return (T) bo.getLastSavepoint();
                    }
                });
            }

            // The lock reason is FLASH_BOOT. If not every requested lock is granted, the response
            // from hasFailed is returned and the container is not put into the state map.
            sourceLocks = backupService.lockSavepointForProcessing(sp, sourceItem, lockOwner, false, true, LockingConstants.LOCK_REASON.FLASH_BOOT);
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }

            // Keyed by source object id, so the cleanup run finds and releases exactly this
            // object's locks.
            state.getJobObjectLocks().put(sourceObject.getId(), sourceLocks);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // The failure is marked retryable, with the Throwable attached as its reason.
            cleanupLocks(sourceLocks);
            return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(t);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            JobObjectRuntimeInfo.STATUS status = sourceObject.getJobObjectRuntimeInfo().getStatus();
            // A job object still running its VM keeps its savepoint locks. The action reports
            // skipped, and the map entry stays in place.
            if (status == JobObjectRuntimeInfo.STATUS.RUNNING_VM) {
                return RunJobObjectActionResponse.skipped();
            }

            FlashBootJobState state = jobRunContext.getActionState(FlashBootJobState.class);
            // The entry may be absent, for example when the main run did not lock because the
            // state was not STARTING. In that case Map.get yields null and that null is passed to
            // cleanupLocks.
            LockContainer sourceLocks = state.getJobObjectLocks().get(sourceObject.getId());
            cleanupLocks(sourceLocks);
            // Removing the entry after release means a repeated cleanup gets null instead of the
            // same container.
            state.getJobObjectLocks().remove(sourceObject.getId());

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
