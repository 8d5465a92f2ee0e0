/*
 * Marks the VM named by the recovery object's source vid as being in FAILOVER replication state
 * and saves it. The VM is loaded first, then reattached, updated and saved inside one gr.write
 * block. Any throwable is logged and returned as a non-retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoverySetFailoverReplicationState")
@Scope("prototype")
public class SiteRecoverySetFailoverReplicationState extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        SourceObject actionObject = request.getSiteRecoveryObject();
        try {
            VirtualMachine vm = InventoryUtils.get(gr, actionObject.getSourceVid());
            gr.write(() -> {
                // The VM loaded outside the write block is reattached inside it, and the state
                // change and save are applied to the instance that reattach returns.
                VirtualMachine finalVm = gr.reattach(vm);
                finalVm.setReplicationState(VirtualMachine.REPLICATION_STATE.FAILOVER);
                gr.save(finalVm);
            });
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
