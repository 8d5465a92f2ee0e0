/*
 * Checks during failover that both ends of the replication still exist. One end is the source
 * object of the replication job held in the action item context; the other is the replica VM named
 * by the site recovery object's source vid. The replication source is checked first, and only when
 * its vid is a VM; the replica is checked whenever that first check passes. Each miss fails the
 * step with a message naming the VM type, and any Throwable fails it without retry.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailoverCheckReplicationJob")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SiteRecoveryFailoverCheckReplicationJob extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;
  @Autowired
  private EventRenderingService eventRenderingService;

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      // check if source for replication exists
      SourceObject replicationSourceObject = request.getActionItemContext().getReplicationJobObject();
      // With no replication job object in the context, the step fails at once with the
      // parent-missing message, before any VM lookup.
      if (replicationSourceObject == null) {
        return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.parent.not.exist"));
      } else {
        // the source is only checked when it is a vm
        if (InventoryTypeService.isVm(replicationSourceObject.getSourceVid())) {
          VirtualMachine sourceVm = InventoryUtils.get(gr, replicationSourceObject.getSourceVid());
          // A missing inventory entry and a VM the hypervisor reports as absent both count as not
          // existing. The null test comes first, so exists is never called with null.
          if (sourceVm == null || !hypervisorDiscoveryService.exists(sourceVm)) {
            // The VM type description goes into the source-missing message so the failure names
            // what kind of VM was expected.
            String sourceVmType = SiteRecoveryActionUtils.getVmTypeDescription(sourceVm, eventRenderingService);
            return RunSiteRecoveryActionItemResponse.failed(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.source.vm.not.exist", sourceVmType));
          }
        }
      }

      // check if replica exists
      VirtualMachine replicaVm = InventoryUtils.get(gr, request.getSiteRecoveryObject().getSourceVid());
      // The replica check uses the same two conditions. For example, a replica present in
      // inventory but gone from the hypervisor fails here even when the source check passed.
      if (replicaVm == null || !hypervisorDiscoveryService.exists(replicaVm)) {
        String replicaVmType = SiteRecoveryActionUtils.getVmTypeDescription(replicaVm, eventRenderingService);
        return RunSiteRecoveryActionItemResponse.failed(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replica.vm.not.exist", replicaVmType));
      }
      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      // Failures thrown anywhere above are reported and returned as failed, not retryable.
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
    }
  }
}
