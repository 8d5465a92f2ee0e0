/*
 * Supplies the power-on hooks for the change-power-state base action. isInTargetState counts a VM
 * as done when the hypervisor service reports it running. changeToTargetState requests a power
 * change through the same service and then records the VM's vid in the test cleanup info.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;

import org.springframework.stereotype.Component;

@Component
public class RunSiteRecoveryStartVmAction extends AbstractRunSiteRecoveryChangeVmPowerStateAction {

    @Override
    protected void changeToTargetState(VirtualMachine vm, ProgressListener actionItemExecutionPl, SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo) throws HypervisorDiscoveryServiceException {
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, true, false, actionItemExecutionPl));
        // Runs only after changeVmPowerState returns without throwing, so a VM whose power change
        // failed is never recorded in the cleanup info.
        siteRecoveryTestCleanupInfo.accountPowerOff(InventoryTypeService.toVid(vm));
    }

    @Override
    protected boolean isInTargetState(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        // Being in the target state means only that the hypervisor service reports the VM running.
        return hypervisorDiscoveryService.isRunning(vm);
    }
}
