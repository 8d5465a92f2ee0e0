/*
 * Fails the failover main run when the VM named by the source vid is already in the FAILOVER
 * replication state, reporting that through vmInFailoverState before returning. Otherwise the step
 * succeeds. Any Throwable yields a failed, non-retryable response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailoverCheckStatus")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SiteRecoveryFailoverCheckStatus extends AbstractSiteRecoveryCheckStatus {
  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      SourceObject actionObject = request.getSiteRecoveryObject();
      VirtualMachine vm = InventoryUtils.getExisting(gr, actionObject.getSourceVid());

      // Only the FAILOVER state blocks the step; every other replication state passes.
      if (vm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
        // The descriptor is built from the replication activity and the VM's hypervisor type. It
        // supplies the source object text used in the failure message.
        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, vm.getHvType());
        // The job from the run context and the source vid are handed to vmInFailoverState before
        // the failed response is built.
        vmInFailoverState(request.getJobRunContext().getJob(), actionObject.getSourceVid(), jobTypeDescriptor);

        return RunSiteRecoveryActionItemResponse.failed(Lang.get("event.site.recovery.action.item.processing.vm.in.failover.state", jobTypeDescriptor.getSourceObject(true)));
      }

      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      // Any Throwable, including an inventory lookup failure from getExisting, is alerted and
      // returned as failed with retries disabled.
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
    }
  }
}
