/*
 * Sets the VM named by the recovery object's source vid back to NORMAL replication state, the
 * counterpart of the FAILOVER-state action. It loads the VM with getExisting, then reattaches,
 * updates and saves it inside a gr.write block. Any throwable is logged and returned as a
 * non-retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoverySetNormalReplicationState")
@Scope("prototype")
public class SiteRecoverySetNormalReplicationState extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            VirtualMachine vm = InventoryUtils.getExisting(gr, request.getSiteRecoveryObject().getSourceVid());
            gr.write(() -> {
                // Reattaching inside the write block means the change and save apply to the
                // instance gr returns there, not to the one loaded before the block.
                VirtualMachine finalVm = gr.reattach(vm);
                finalVm.setReplicationState(VirtualMachine.REPLICATION_STATE.NORMAL);
                gr.save(finalVm);
            });
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
