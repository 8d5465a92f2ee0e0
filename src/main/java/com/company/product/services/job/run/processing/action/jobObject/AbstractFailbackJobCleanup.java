/*
 * Saves a failback source object's custom state and target vid before the main run, then cleans up
 * after it. run only copies those two values into the run context. runCleanupAfterMainRun first
 * removes temporary savepoints when shouldRemoveTemporarySavePoint allows it, then calls the
 * cleanupSpecificObject hook. Only for an unsuccessful run does it then restore custom state,
 * power state, target vid and replication state. The restored values come from the context, so run
 * must have executed earlier in the same context. Exceptions in either phase are logged and become
 * non-retryable failures.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Both the main-run and cleanup-run entry points are on this class, and they share state only
 * through the JobObjectRunContext.
 */
public abstract class AbstractFailbackJobCleanup extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {
    @Autowired
    private SavepointService savepointService;

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // These two saved values are exactly what revertCustomState and revertTargets write
            // back after a failed run.
            request.getContext().setBackupCustomState(sourceObject.getCustomState()).setBackupTargetVid(sourceObject.getTargetVid());
            return RunJobObjectActionResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e)
                    .setCanRetry(false);
        }
    }


    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // The context is given the reattached object so that later helpers reading the
            // context's source object see the same instance.
            request.getContext().setSourceObject(sourceObject);

            if (shouldRemoveTemporarySavePoint(request)) {
                removeTemporarySavePoint(request);
            }
            // The subclass hook runs whether or not the run succeeded, and always after savepoint
            // removal.
            cleanupSpecificObject(request);

            // Revert order is custom state, power state, targets, then replication state. An
            // exception from any of the first three skips the rest and fails the cleanup; the last
            // one swallows its own errors.
            if (!request.getContext().isSuccess()) {
                revertCustomState(request);
                revertPowerState(request);
                revertTargets(request);
                revertReplicationState(request);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e)
                    .setCanRetry(false);
        }
    }

    private void removeTemporarySavePoint(RunJobObjectActionRequest request) throws SavepointServiceException {
        // Arrays.asList needs a non-null array, which the default shouldRemoveTemporarySavePoint
        // guarantees; an override must keep that guard.
        List<String> spToRemove = Arrays.asList(request.getContext().getTemporarySavePointUuids());
        // The savepoints are removed from the VM given by getVmVidOfSavePoint, which by default is
        // the source object's current target vid.
        RemoveSavepointRequest removeSavepointRequest = new RemoveSavepointRequest(BackupObject.REMOVE_ACTION.SITE_RECOVERY_CLEAN_UP)
                .setTargetObjectVid(getVmVidOfSavePoint(request))
                .setSavePointUuid(spToRemove);
        savepointService.removeSavepoint(removeSavepointRequest);
    }

    private void revertCustomState(RunJobObjectActionRequest request) throws Exception {
         SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
         sourceObject.setCustomState(request.getContext().getBackupCustomState());
         gr.save(sourceObject);
    }

    private void revertReplicationState(RunJobObjectActionRequest request) {
        try {
            // The default is NORMAL; a REPLICA_FAILBACK job resets the VM to FAILOVER instead.
            VirtualMachine.REPLICATION_STATE revertReplicationState = VirtualMachine.REPLICATION_STATE.NORMAL;
            VirtualMachine vm = InventoryUtils.get(gr, request.getContext().getSourceObject().getSourceVid());
            if (request.getContext().getJob().getType() == Job.TYPE.REPLICA_FAILBACK) {
                revertReplicationState = VirtualMachine.REPLICATION_STATE.FAILOVER;
            }
            VirtualMachine.REPLICATION_STATE finalRevertReplicationState = revertReplicationState;
            VirtualMachine finalVm = gr.reattach(vm);
            finalVm.setReplicationState(finalRevertReplicationState);
            gr.save(finalVm);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    protected abstract void revertPowerState(RunJobObjectActionRequest request);

    private void revertTargets(RunJobObjectActionRequest request) throws Exception {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        JobObjectRunContext jobObjectRunContext = request.getContext();
        String targetVid = sourceObject.getTargetVid();
        String backupTargetVid = jobObjectRunContext.getBackupTargetVid();
        // For example, with target "t2" and backup "t1" the target has changed. A null current
        // target never counts as changed, even when the backup is non-null. An unchanged target
        // leaves the VM alone.
        boolean isTargetChanged = ((targetVid != null) && (!targetVid.equals(backupTargetVid)));
        // The backup target vid is written back before any VM teardown, so the source object is
        // restored even if a hypervisor call below throws.
        sourceObject.setTargetVid(backupTargetVid);
        gr.save(sourceObject);

        if (isTargetChanged) {
            // When a temporary snapshot id is recorded, the changed target VM is left in place and
            // only the vid is reverted.
            if (jobObjectRunContext.getTemporarySnapshotId() == null) {
                // power off and remove the target VM created by this run
                VirtualMachine vm = InventoryUtils.getExisting(gr, targetVid);
                // The VM is powered off before it is destroyed, and its removal is reported only
                // after the destroy call returns.
                hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
                hypervisorDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest(vm));
                hypervisorDiscoveryService.reportRemovalVirtualMachineVolatileObject(vm);
            }
        }
    }

    /**
     * This default does nothing; subclasses override it to add cleanup that runs on both success
     * and failure.
     */
    protected void cleanupSpecificObject(RunJobObjectActionRequest request) throws VolatileObjectServiceException {
    }

    /**
     * Overriding this changes which VM removeTemporarySavePoint targets.
     */
    protected String getVmVidOfSavePoint(RunJobObjectActionRequest request) {
        return request.getContext().getSourceObject().getTargetVid();
    }


    /**
     * Both values must be present. For example, savepoint uuids with a null target vid skip the
     * removal entirely.
     */
    protected boolean shouldRemoveTemporarySavePoint(RunJobObjectActionRequest request) {
        return request.getContext().getSourceObject().getTargetVid() != null
                && request.getContext().getTemporarySavePointUuids() != null;
    }

}
