package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Clean runtime data and restore in-memory changes done during a failback site recovery action item run.
 */
@Component("SiteRecoveryFailbackActionCleanup")
@Scope("prototype")
public class SiteRecoveryFailbackActionCleanup extends AbstractSiteRecoveryCleanup {
    /**
     * Power on source and replica VMs that were powered on before, only if run action failed.
     */
    @Override
    protected void revertPowerState(RunSiteRecoveryActionItemRequest request) {
        try {
            // Only a failed run changes the live power state. Test mode and successful runs return
            // without touching any VM.
            if (!isRunActionFailed(request)) {
                return;
            }

            // power on source vm if it was powered on before we started
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            // The flags were recorded before the run. A VM that was off before the run is left
            // off.
            if (actionItemContext.isSourceVmPowerOn()) {
                // Here the object's target vid is the source VM and its source vid is the replica.
                // A vid with no inventory entry is skipped.
                VirtualMachine sourceVm =
                        (VirtualMachine) InventoryUtils.get(gr, request.getSiteRecoveryObject().getTargetVid());
                if (sourceVm != null) {
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(sourceVm, true));
                }
            }

            // power on replica vm if it was powered on before we started
            if (actionItemContext.isReplicaVmPowerOn()) {
                VirtualMachine replicaVm =
                        (VirtualMachine) InventoryUtils.get(gr, request.getSiteRecoveryObject().getSourceVid());
                if (replicaVm != null) {
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(replicaVm, true));
                }
            }
        } catch (Throwable t) {
            // Errors are only logged, so the base cleanup goes on to revert targets and
            // replication state.
            alerter.error(t);
        }
    }
}
