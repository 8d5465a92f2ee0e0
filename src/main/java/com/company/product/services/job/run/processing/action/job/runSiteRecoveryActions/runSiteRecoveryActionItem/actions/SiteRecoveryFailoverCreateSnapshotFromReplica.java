/*
 * Takes a snapshot of the VM named by the recovery object's source vid during the main run, then
 * decides what happens to it during cleanup. run stores the new snapshot id in the request's
 * action item context, and runCleanupAfterMainRun reads it back from there, so cleanup acts only
 * after run has succeeded for the same item. After a failed run, cleanup reverts the VM to the
 * snapshot and then removes the snapshot. In the test-mode branch it keeps or removes the
 * snapshot, depending on whether a protective snapshot is already recorded for the target vid; in
 * any other case it removes it. Every exception is logged and becomes a non-retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.snapshot.SnapshotService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailoverCreateSnapshotFromReplica")
@Scope("prototype")
public class SiteRecoveryFailoverCreateSnapshotFromReplica extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {
    /**
     * Creates, reverts and destroys the VM snapshots used by both phases.
     */
    @Autowired
    protected SnapshotService snapshotService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            VirtualMachine vm = InventoryUtils.get(gr, actionObject.getSourceVid());
            // If the source VM no longer resolves, the item is skipped rather than failed, and no
            // snapshot id is left for cleanup.
            if (vm == null) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            DoVmSnapshotActionResponse response = snapshotService.createSnapshot(vm);
            // A failed snapshot response ends the step with a localized message naming the VM, and
            // no id is stored, so cleanup will skip.
            if (response.isFailed()) {
                return RunSiteRecoveryActionItemResponse.failed(Lang.get("services.jobrunner.so.action.create.protective.snapshot.failed", vm.getName()));
            }
            // This id is the only link between run and cleanup; if it is never set,
            // runCleanupAfterMainRun skips.
            request.getActionItemContext().setTemporarySnapshotId(response.getSnapshotId());
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
        }
    }

    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            VirtualMachine vm = InventoryUtils.get(gr, actionObject.getSourceVid());
            // A null id means run skipped, failed or never reached this item, so there is nothing
            // to revert or remove.
            if (vm == null || actionItemContext.getTemporarySnapshotId() == null) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            if (isTestModeOrRunActionFailed(request)) {
                // After a failed run, the VM is rolled back to the snapshot taken before it. The
                // snapshot is destroyed only afterwards, because the revert needs it to exist.
                if (isRunActionFailed(request)) {
                    snapshotService.revertToSnapshot(vm, actionItemContext.getTemporarySnapshotId());
                    snapshotService.destroySnapshot(vm, actionItemContext.getTemporarySnapshotId());
                } else {
                    // This is the case where isTestModeOrRunActionFailed holds but
                    // isRunActionFailed does not. If a protective snapshot is already recorded
                    // under the target vid, the new snapshot is destroyed; otherwise its id is
                    // recorded under that vid and the snapshot stays on the VM.
                    String existingProtectiveSnapshot = getTestCleanupInfo(request).getProtectiveSnapshot(actionObject.getTargetVid());
                    if (existingProtectiveSnapshot != null) {
                        snapshotService.destroySnapshot(vm, actionItemContext.getTemporarySnapshotId());
                    } else {
                        getTestCleanupInfo(request).accountProtectiveSnapshot(actionObject.getTargetVid(), actionItemContext.getTemporarySnapshotId());
                    }
                }
            } else {
                // After a successful run outside that branch the snapshot is no longer needed, so
                // it is destroyed.
                snapshotService.destroySnapshot(vm, actionItemContext.getTemporarySnapshotId());
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
        }
    }
}
