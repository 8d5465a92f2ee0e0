/*
 * Powers off the VM that the recovery object's source vid was replicated from, when the action's
 * details ask for the source VM to be powered off. run maps that vid through
 * jobService.getReplicationSourceVidFromTargetVid and checks that the result names a VM. It then
 * saves the VM's power state into the action item context and powers the VM off only when that
 * state counts as on, recording it with accountPowerOn in the test cleanup info. Every outcome
 * other than that power-off, including exceptions, is returned as skipped, so this step never
 * reports a failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryPowerOffSourceVm")
@Scope("prototype")
public class SiteRecoveryPowerOffSourceVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    protected JobService jobService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Kept outside the try so the catch can tell whether the VM was resolved before the error.
        VirtualMachine vm = null;
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            if (!isPowerOffSourceVm(request.getSiteRecoveryActionWithDetails())) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            // The object's source vid is passed in as the replication target. A null result, or a
            // vid that is not a VM, skips the item without any lookup.
            String sourceVid = jobService.getReplicationSourceVidFromTargetVid(actionObject.getSourceVid());
            if (sourceVid != null && InventoryTypeService.isVm(sourceVid)) {
                vm = InventoryUtils.getExisting(gr, sourceVid);
                // Saved before the power-off so the context holds the state the VM had on entry;
                // the decision reads it back through isSourceVmPowerOn.
                request.getActionItemContext().setSourceVmPowerState(vm.getPowerState());
                if (request.getActionItemContext().isSourceVmPowerOn()) {
                    powerOffVm(vm);
                    getTestCleanupInfo(request).accountPowerOn(sourceVid);
                    return RunSiteRecoveryActionItemResponse.succeeded();
                }
            }
            return RunSiteRecoveryActionItemResponse.skipped();
        } catch (Throwable t) {
            // With a resolved VM, the failure is raised as an alarm naming that VM and the
            // power-off operation instead of a plain error log; without one, only the error is
            // logged.
            if (vm != null) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(Lang.get("common.power_off"), vm.getName(), Utils.getDescription(t)));
            } else {
                alerter.error(t);
            }
            return RunSiteRecoveryActionItemResponse.skipped();
        }
    }

    private boolean isPowerOffSourceVm(SiteRecoveryAction action) {
        return SiteRecoveryActionUtils.isPowerOffSourceVm(action);
    }

    /**
     * Protected, so a subclass can replace how the power-off is issued; false in the request means
     * power off.
     */
    protected void powerOffVm(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
    }
}
