/*
 * Powers off the source VM during failback, reusing the power-off step and fields of its
 * superclass. run skips new-location failback and resolves the VM vid. It then records the VM's
 * current power state in the action item context and powers the VM off only when that state is on,
 * registering the vid in the test cleanup info afterwards. Any Throwable becomes a failed,
 * non-retryable response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailbackPowerOffSourceVm")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SiteRecoveryFailbackPowerOffSourceVm extends SiteRecoveryPowerOffSourceVm {
  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      SiteRecoveryAction siteRecoveryActionWithDetails = request.getSiteRecoveryActionWithDetails();
      if (SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.NEW_LOCATION == siteRecoveryActionWithDetails.getSiteRecoveryFailbackActionDetails().getTargetLocationType()) {// skip for new location
        return RunSiteRecoveryActionItemResponse.skipped(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.new.location"));
      }

      SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
      String vmVid;
      // The target vid is preferred. When it is absent, the vid is looked up from the source vid
      // through the replication mapping in jobService.
      if (actionObject.getTargetVid() != null) {
        vmVid = actionObject.getTargetVid();
      } else {
        // no target vid: resolve the vm from the replication source
        vmVid = jobService.getReplicationSourceVidFromTargetVid(actionObject.getSourceVid());
      }
      // Either lookup can leave the vid null. That case skips with its own message, distinct from
      // the missing-VM message below.
      if (vmVid == null) {
        return RunSiteRecoveryActionItemResponse.skipped(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.no.source.vm1"));
      }
      VirtualMachine vm = InventoryUtils.get(gr, vmVid);
      if (vm == null) {
        return RunSiteRecoveryActionItemResponse.skipped(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.no.source.vm2"));
      }

      // The power state is stored before any change, so the context keeps the state as found. A VM
      // that is already off is left alone, and the step reports skipped.
      request.getActionItemContext().setSourceVmPowerState(vm.getPowerState());
      if (request.getActionItemContext().isSourceVmPowerOn()) {
        powerOffVm(vm);
        // The vid is recorded only after powerOffVm returns, so a throw from the power-off leaves
        // it unrecorded.
        getTestCleanupInfo(request).accountPowerOn(vmVid);
        return RunSiteRecoveryActionItemResponse.succeeded();
      } else {
        return RunSiteRecoveryActionItemResponse.skipped(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.source.off"));
      }
    } catch (Throwable t) {
      alerter.error(t);
      // Catching Throwable rather than Exception means errors as well as exceptions end up as a
      // failed, non-retryable response.
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
    }
  }
}
