/*
 * Checks that the origin VM of a failback action item is in FAILOVER replication state before the
 * failback goes on. If it is not, the code raises the AlarmSr2 alarm through vmInNormalState. It
 * then returns a failed response whose message names the source object as described for the VM's
 * hypervisor type.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Make sure that vm state is failover during a failback process.
 */
@Component("SiteRecoveryFailbackCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailbackCheckStatus extends AbstractSiteRecoveryCheckStatus {
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // getExisting is used here, so if the VM is missing, whatever it throws is caught
            // below and becomes a failure that cannot be retried.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr,
                    request.getSiteRecoveryObject().getSourceVid());
            // Any state other than FAILOVER, not only NORMAL, takes this branch and raises the
            // alarm.
            if (vm.getReplicationState() != VirtualMachine.REPLICATION_STATE.FAILOVER) {
                // The descriptor depends on the VM's hypervisor type and feeds both the alarm and
                // the message argument.
                JobTypeDescriptor jobTypeDescriptor =
                        eventRenderingService
                                .describe(EventConstants.ACTIVITY.SITE_RECOVERY, vm.getHvType());
                vmInNormalState(request.getJobRunContext().getJob(), request.getSiteRecoveryObject().getSourceVid(),
                                jobTypeDescriptor);
                // This failure leaves canRetry unset, unlike the catch path, which sets it to
                // false.
                return RunSiteRecoveryActionItemResponse.failed(
                        Lang.get("event.site.recovery.action.item.processing.vm.not.in.failover.state",
                                new Object[]{jobTypeDescriptor.getSourceObject(true)}));
            }
            return RunSiteRecoveryActionItemResponse.succeeded();

        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
