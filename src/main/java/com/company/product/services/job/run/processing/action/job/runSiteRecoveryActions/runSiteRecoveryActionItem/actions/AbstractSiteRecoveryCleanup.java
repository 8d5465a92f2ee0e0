/*
 * Backs up the changes a site recovery action item makes to its source object and reverts them
 * afterwards. The main run copies the source object's custom state and target vid into the action
 * item context. The later cleanup run removes temporary save points and calls a subclass hook.
 * When in test mode or when the run action failed, it also reverts custom state, power state,
 * targets and replication state. After a failed run the reverted values are saved to the model at
 * once; in test mode they are recorded in the test cleanup info for later use. Subclasses choose
 * the reverted object through getObjectType and supply revertPowerState.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSiteRecoveryCleanup extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {
    @Autowired
    private SavepointService savePointService;
    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Decides whether getSourceObject returns the replication job object from the context or the
     * action's own site recovery object.
     */
    protected enum OBJECT_TYPE {
        JOB_OBJECT,
        ACTION_OBJECT
    };

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // The values stored here are the backups that revertCustomState and revertTargets restore,
        // so this run has to happen before runCleanupAfterMainRun.
        SourceObject sourceObject = gr.reattach(getSourceObject(request));
        // get backup in-memory changes
        request.getActionItemContext().setBackupCustomState(sourceObject.getCustomState())
                .setBackupTargetVid(sourceObject.getTargetVid());
        // There is no catch here, so a failure in reattach or in the getters propagates as an
        // exception instead of becoming a failed response.
        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        // Any exception from the steps below is reported to the alerter and turned into a failed
        // response that cannot be retried.
        try {
            // The request now holds the reattached instance, so getVmVidOfSavePoint,
            // revertReplicationState and the subclass hooks read that instance.
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            request.setSiteRecoveryObject(actionObject);
            if (shouldRemoveTemporarySavePoint(request)) {
                removeTemporarySavePoint(request);
            }

            // The subclass hook runs after save point removal and before any revert, and it runs
            // whether or not a revert follows; the default does nothing.
            cleanupSpecificObject(request);

            /*
             * If test mode or run action failed, revert in-memory changes
             */
            if (isTestModeOrRunActionFailed(request)) {
                // revertCustomState and revertTargets propagate exceptions, which skips the
                // remaining reverts and yields a failed response; revertPowerState in the failback
                // subclass and revertReplicationState catch their own errors, so cleanup goes on
                // after them.
                revertCustomState(request);
                revertPowerState(request);
                revertTargets(request);
                revertReplicationState(request);
            }

            return RunSiteRecoveryActionItemResponse.succeeded();

        } catch (Exception e) {
            alerter.error(e);
            return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
        }
    }

    private void removeTemporarySavePoint(RunSiteRecoveryActionItemRequest request) throws SavepointServiceException {

        // With the default shouldRemoveTemporarySavePoint the uuid array is known to be non-null
        // here; a null array would make Arrays.asList throw.
        List<String> spToRemove = Arrays.asList(request.getActionItemContext().getTemporarySavePointUuids());

        // The removal is tagged as site recovery clean up and is aimed at the VM from
        // getVmVidOfSavePoint, which by default is the site recovery object's target vid.
        RemoveSavepointRequest removeSavepointRequest =
                new RemoveSavepointRequest(BackupObject.REMOVE_ACTION.SITE_RECOVERY_CLEAN_UP).setTargetObjectVid(
                        getVmVidOfSavePoint(request)).setSavePointUuid(spToRemove);
        savePointService.removeSavepoint(removeSavepointRequest);
    }

    /**
     * Revert custom state of job or action to their backup value.
     */
    private void revertCustomState(RunSiteRecoveryActionItemRequest request) throws Exception {
        // After a failed run the backup is written and saved right away; in test mode only the
        // pair of source object vid and backup state is recorded.
        SourceObject sourceObject = gr.reattach(getSourceObject(request));
        if (isRunActionFailed(request)) {
            sourceObject.setCustomState(request.getActionItemContext().getBackupCustomState());
            // save revert model
            gr.save(sourceObject);
        } else {
            // collect for later usage by testMode
            getTestCleanupInfo(request).accountCustomState(InventoryTypeService.toVid(sourceObject),
                                                           request.getActionItemContext().getBackupCustomState());
        }
    }

    /**
     * revert replication state of origin VM
     * <p/>
     * The state is reverted to NORMAL, or to FAILOVER for a failback action.
     */
    private void revertReplicationState(RunSiteRecoveryActionItemRequest request) {
        try {
            VirtualMachine vm =
                    (VirtualMachine) InventoryUtils.get(gr, request.getSiteRecoveryObject().getSourceVid());
            // For example, a failover action returns the origin VM to NORMAL, while a failback
            // action returns it to FAILOVER.
            VirtualMachine.REPLICATION_STATE revertReplicationState = VirtualMachine.REPLICATION_STATE.NORMAL;
            if (SiteRecoveryActionUtils.isFailbackAction(request.getActionRunContext().getAction())) {
                revertReplicationState = VirtualMachine.REPLICATION_STATE.FAILOVER;
            }
            /*
             * for test mode save change in-memory, if run action failed handle revert as well.
             */
            final VirtualMachine.REPLICATION_STATE finalRevertReplicationState = revertReplicationState;
            // After a failed run the reattached VM is saved with the reverted state; otherwise the
            // source vid and state are recorded for test mode. Any Throwable here is only
            // reported, so cleanup still succeeds.
            if (isRunActionFailed(request)) {
                VirtualMachine finalVm = gr.reattach(vm);
                finalVm.setReplicationState(finalRevertReplicationState);
                gr.save(finalVm);
            } else {
                getTestCleanupInfo(request).accountReplicationState(request.getSiteRecoveryObject().getSourceVid(),
                                                                    revertReplicationState);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Revert power state of origin VM in test mode, or production in case that run action failed.
     */
    protected abstract void revertPowerState(RunSiteRecoveryActionItemRequest request);

    /**
     * Revert targets of the source object to their backup value.
     */
    private void revertTargets(RunSiteRecoveryActionItemRequest request) throws Exception {
        SourceObject sourceObject = gr.reattach(getSourceObject(request));
        RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
        String targetVid = sourceObject.getTargetVid();
        String backupTargetVid = actionItemContext.getBackupTargetVid();
        // For example, target "b" with backup "a" counts as changed, and target "b" with a null
        // backup also counts; a null current target never counts, whatever the backup.
        boolean isTargetChanged = (targetVid != null && !targetVid.equals(backupTargetVid));
        if (isRunActionFailed(request)) {
            sourceObject.setTargetVid(backupTargetVid);
            // save revert model
            gr.save(sourceObject);
            // targetVid still holds the value read before setTargetVid, so the VM that is powered
            // off, destroyed and reported as removed is the new target, not the restored one.
            // Nothing is destroyed when a temporary snapshot id is present.
            if (isTargetChanged && (actionItemContext.getTemporarySnapshotId() == null)) {
                VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, targetVid);
                // we only get here when run action failed, hence the VM created for the new target
                // has to be powered off and deleted manually.
                hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
                hypervisorDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest(vm));
                // clean up volatile object references to the removed VM
                hypervisorDiscoveryService.reportRemovalVirtualMachineVolatileObject(vm);
            }

        } else {
            // In test mode nothing is saved or destroyed now. The restored target and the VM to
            // destroy are recorded only under the same condition of a changed target and no
            // temporary snapshot.
            String sourceObjectVid = InventoryTypeService.toVid(sourceObject);
            SiteRecoveryTestCleanupInfo testCleanupInfo = getTestCleanupInfo(request);
            // collect for later usage by testMode
            if (isTargetChanged && (actionItemContext.getTemporarySnapshotId() == null)) {
                testCleanupInfo.accountTargetVid(sourceObjectVid, backupTargetVid);
                testCleanupInfo.accountDestroyVm(targetVid);
            }
        }
    }

    /**
     * This default can be overridden to remove save points from a different VM.
     */
    protected String getVmVidOfSavePoint(RunSiteRecoveryActionItemRequest request) {
        return request.getSiteRecoveryObject().getTargetVid();
    }

    /**
     *
     * @return type of the source object whose changes are reverted
     */
    protected OBJECT_TYPE getObjectType() {
        // The default is ACTION_OBJECT; returning JOB_OBJECT makes both backup and revert act on
        // the replication job object instead.
        return OBJECT_TYPE.ACTION_OBJECT;
    }

    /**
     * Both the target vid and the temporary save point uuid array must be non-null; if either is
     * missing, removal is skipped.
     */
    protected boolean shouldRemoveTemporarySavePoint(RunSiteRecoveryActionItemRequest request) {
        return request.getSiteRecoveryObject().getTargetVid() != null
                && request.getActionItemContext().getTemporarySavePointUuids() != null;
    }

    protected void cleanupSpecificObject(RunSiteRecoveryActionItemRequest request) throws VolatileObjectServiceException {
        // do nothing by default.
    }

    /**
     * Return relevant site recovery source object according to object type
     */
    protected SourceObject getSourceObject(RunSiteRecoveryActionItemRequest request) {
        SourceObject sourceObject;
        // Both constants are handled; the default branch throws FeatureNotSupportedException for
        // any other value.
        switch (getObjectType()) {
            case JOB_OBJECT:
                sourceObject = request.getActionItemContext().getReplicationJobObject();
                break;
            case ACTION_OBJECT:
                sourceObject = request.getSiteRecoveryObject();
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        // The result is already reattached, yet run, revertCustomState and revertTargets reattach
        // it again.
        return gr.reattach(sourceObject);
    }
}
