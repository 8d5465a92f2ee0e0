/*
 * Powers off the VM named by the recovery object's source vid when the action's details ask for
 * the source VM to be powered off. run first saves the VM's current power state into the action
 * item context, so later steps can see the state it had before this step. It issues the power-off
 * only when that saved state counts as on, and then records the VM with accountPowerOn in the test
 * cleanup info. Items whose setting is off, or whose VM is already off, are skipped with distinct
 * messages. Any throwable becomes a non-retryable failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryPowerOffReplicaVm")
@Scope("prototype")
public class SiteRecoveryPowerOffReplicaVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            boolean isPowerOffSourceVm = SiteRecoveryActionUtils.isPowerOffSourceVm(request.getSiteRecoveryActionWithDetails());
            // When the setting read from the action with details is false, nothing is looked up or
            // changed.
            if (!isPowerOffSourceVm) {
                return RunSiteRecoveryActionItemResponse.skipped(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.poweroff.not.set"));
            }
            VirtualMachine vm = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
            // The state is stored before the decision is made, and the decision reads it back from
            // the context through isReplicaVmPowerOn rather than from the VM.
            request.getActionItemContext().setReplicaVmPowerState(vm.getPowerState());
            if (request.getActionItemContext().isReplicaVmPowerOn()) {
                powerOffVm(vm);
                // Recorded only after the power-off call returned, under the same source vid that
                // was used for the lookup.
                getTestCleanupInfo(request).accountPowerOn(actionObject.getSourceVid());
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            return RunSiteRecoveryActionItemResponse.skipped(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replica.off"));
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }

    private void powerOffVm(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        // false in the request asks the hypervisor service to switch the VM off.
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
    }
}
