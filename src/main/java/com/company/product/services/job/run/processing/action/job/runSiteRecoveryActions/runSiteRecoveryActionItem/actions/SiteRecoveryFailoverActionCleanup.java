/*
 * Cleanup for a failover action item that powers the replication source VM back on when the main
 * run failed after finding that VM powered on. The other cleanup steps come from
 * AbstractSiteRecoveryCleanup. This class supplies the power-state revert and reports its object
 * type as a job object.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailoverActionCleanup")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SiteRecoveryFailoverActionCleanup extends AbstractSiteRecoveryCleanup {
  @Autowired
  protected JobService jobService;

  @Override
  protected void revertPowerState(RunSiteRecoveryActionItemRequest request) {
    try {
      if (!isRunActionFailed(request)) return; // changes made by successful runs are kept

      SourceObject actionObject = request.getSiteRecoveryObject();
      // if we powered off vm in last step - power it back again
      if (request.getActionItemContext().isSourceVmPowerOn()) {
        // The replication source vid is derived from the object's source vid. It is powered on
        // only if the inventory type service classifies it as a VM.
        String sourceVid = jobService.getReplicationSourceVidFromTargetVid(actionObject.getSourceVid());

        if (InventoryTypeService.isVm(sourceVid)) {
          VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceVid);
          // The power-on request is built from the inventory VM with true as the requested state.
          hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(sourceVm, true));
        }
      }
    } catch (Throwable t) {
      // Failures are only reported. revertPowerState returns nothing, so the caller sees no error
      // from this step.
      alerter.error(t);
    }
  }

  @Override
  protected OBJECT_TYPE getObjectType() {
    return OBJECT_TYPE.JOB_OBJECT;
  }
}
