/*
 * Takes a protective snapshot of the VM named by the site recovery object's target vid during the
 * failback main run, then settles it in the cleanup run. run stores the new snapshot id in the
 * action item context, and runCleanupAfterMainRun reads that id back and skips when none is
 * present. Cleanup reverts to and then destroys the snapshot when the main run failed, records or
 * destroys it in test mode, and otherwise destroys it. Both methods turn any exception into a
 * failed response that cannot be retried.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.snapshot.SnapshotService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailbackCreateSnapshotFromSourceVm")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SiteRecoveryFailbackCreateSnapshotFromSourceVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {
  @Autowired
  protected GenericResolver gr;
  @Autowired
  @Qualifier("AlerterJobs")
  protected Alerter alerter;
  @Autowired
  protected SnapshotService snapshotService;

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      // skip for new location
      if (SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.NEW_LOCATION == request.getSiteRecoveryActionWithDetails().getSiteRecoveryFailbackActionDetails().getTargetLocationType()) {
        return RunSiteRecoveryActionItemResponse.skipped();
      }

      SourceObject actionObject = request.getSiteRecoveryObject();
      VirtualMachine vm = InventoryUtils.get(gr, actionObject.getTargetVid());
      // A target vid with no VM in inventory yields a skipped response rather than a failure, and
      // no snapshot id is set.
      if (vm == null) {
        return RunSiteRecoveryActionItemResponse.skipped();
      }

      DoVmSnapshotActionResponse response = snapshotService.createSnapshot(vm);
      // A failed snapshot call returns a failed response naming the VM, and no id is stored in the
      // context.
      if (response.isFailed()) {
        return RunSiteRecoveryActionItemResponse.failed(Lang.get("services.jobrunner.so.action.create.protective.snapshot.failed", vm.getName()));
      }
      // The stored id is what runCleanupAfterMainRun later uses to revert to or destroy this exact
      // snapshot.
      request.getActionItemContext().setTemporarySnapshotId(response.getSnapshotId());
      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Exception e) {
      alerter.error(e);
      // Exceptions are reported through the alerter and turned into a failed response marked as
      // not retryable.
      return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
    }
  }

  @Override
  public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
    try {
      SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
      RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

      VirtualMachine vm = InventoryUtils.get(gr, actionObject.getTargetVid());
      // Without a VM or a recorded snapshot id there is nothing to revert or destroy, so cleanup
      // returns skipped.
      if (vm == null || actionItemContext.getTemporarySnapshotId() == null) {
        return RunSiteRecoveryActionItemResponse.skipped();
      }

      if (isTestModeOrRunActionFailed(request)) {
        // Revert comes before destroy because reverting needs the snapshot to still exist. The VM
        // goes back to its state at snapshot time, and the snapshot is then removed.
        if (isRunActionFailed(request)) {
          // actual run action failed
          snapshotService.revertToSnapshot(vm, actionItemContext.getTemporarySnapshotId());
          snapshotService.destroySnapshot(vm, actionItemContext.getTemporarySnapshotId());
        } else {
          // we are in test mode
          String existingProtectiveSnapshot = getTestCleanupInfo(request).getProtectiveSnapshot(actionObject.getTargetVid());
          // Test cleanup info keeps one protective snapshot per target vid. For example, if
          // snapshot A is already recorded for a target vid, a later cleanup holding snapshot B
          // for that vid destroys B and leaves A recorded. If nothing is recorded, B is recorded
          // and kept.
          if (existingProtectiveSnapshot != null) {
            // it was accounted on previous vm represented by this source object, destroy current protective snapshot
            snapshotService.destroySnapshot(vm, actionItemContext.getTemporarySnapshotId());
          } else {
            // account to be destroyed later
            getTestCleanupInfo(request).accountProtectiveSnapshot(actionObject.getTargetVid(), actionItemContext.getTemporarySnapshotId());
          }
        }
      } else {
        // job success or simple run
        // delete the protective snapshot taken before
        snapshotService.destroySnapshot(vm, actionItemContext.getTemporarySnapshotId());
      }
      // Every branch that completes without an exception reports success, including the test-mode
      // branch that only records the snapshot.
      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Exception e) {
      alerter.error(e);
      // Cleanup failures are handled the same way as in run: they are alerted and returned as
      // failed with retries disabled.
      return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
    }
  }
}
