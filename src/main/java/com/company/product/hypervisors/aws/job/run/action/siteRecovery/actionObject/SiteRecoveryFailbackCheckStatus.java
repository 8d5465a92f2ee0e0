/*
 * Prototype-scoped Spring action for AWS failback that checks whether the site recovery object's
 * source VM is in the FAILOVER replication state. run loads the VM from inventory by the object's
 * source vid, using the object as passed without reattaching it. Any other state is reported
 * through vmInNormalState, with a site recovery job type descriptor for the VM's hypervisor type.
 * It is then returned as a failed response whose localized message names the source object.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryCheckStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailbackCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailbackCheckStatus extends AbstractSiteRecoveryCheckStatus {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            VirtualMachine vm = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
            // Only FAILOVER passes. A VM in any other replication state gets a failed response,
            // and unlike the catch branch that response leaves the retry flag unset.
            if (vm.getReplicationState() != VirtualMachine.REPLICATION_STATE.FAILOVER) {
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService
                        .describe(EventConstants.ACTIVITY.SITE_RECOVERY, vm.getHvType());
                vmInNormalState(request.getJobRunContext().getJob(),
                        actionObject.getSourceVid(),
                        jobTypeDescriptor);
                return RunSiteRecoveryActionItemResponse
                        .failed(Lang.get("event.site.recovery.action.item.processing.vm.not.in.failover.state",
                                jobTypeDescriptor.getSourceObject(true)));
            } else {
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
