/*
 * Checks during the failover main run that the replica VM, named by the site recovery object's
 * source vid, still exists on the hypervisor. A missing replica gives a failed response whose
 * message names the VM type. Any Throwable gives a failed, non-retryable response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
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

@Component("SiteRecoveryFailoverCheckReplica")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SiteRecoveryFailoverCheckReplica extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
  @Autowired
  private EventRenderingService eventRenderingService;
  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      // the replica is our object
      SourceObject actionObject = request.getSiteRecoveryObject();

      // The inventory record is looked up first. The hypervisor is then asked whether the VM
      // itself exists, so an inventory entry alone does not pass the check.
      VirtualMachine replica = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
      if (!hypervisorDiscoveryService.exists(replica)) {
        // The VM type description is rendered through the event rendering service, so the failure
        // message names the kind of replica that is missing.
        String replicaVmType = SiteRecoveryActionUtils.getVmTypeDescription(replica, eventRenderingService);
        String reason = Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replica.vm.not.exist", replicaVmType);
        // This failure is returned without calling setCanRetry, unlike the exception path below.
        return RunSiteRecoveryActionItemResponse.failed(reason);
      }

      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      // Any Throwable is reported and returned as failed with retries disabled.
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
    }
  }

}
