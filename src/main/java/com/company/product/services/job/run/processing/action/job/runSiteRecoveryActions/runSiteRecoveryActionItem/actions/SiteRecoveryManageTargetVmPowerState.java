/*
 * Powers on the VM named by the recovery object's target vid, as one main-run step of a site
 * recovery action item. run checks for a missing target and for a stopped job before touching the
 * hypervisor. It then switches the VM on through hypervisorDiscoveryService and records the VM's
 * vid with accountPowerOff in the test cleanup info. Any throwable is logged, raised as an alarm
 * when the VM had been resolved, and reported as a skipped item carrying the power-on-failed
 * message rather than as a failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryManageTargetVmPowerState")
@Scope("prototype")
public class SiteRecoveryManageTargetVmPowerState extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    protected GenericResolver gr;
    /**
     * The AlerterJobs qualifier selects which Alerter bean is injected for error logs and alarms.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Declared outside the try so the catch block can name the VM in the alarm; it stays null
        // if the failure happens before the lookup.
        VirtualMachine vm = null;
        try {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // The target check comes before the stop check, so an item without a target is skipped
            // even when the job is stopped.
            if (actionObject.getTargetVid() == null) {
                return RunSiteRecoveryActionItemResponse.skipped(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.no.target"));
            }
            if (request.getJobRunContext().isStopped()) {
                return RunSiteRecoveryActionItemResponse.stopped();
            }
            vm = InventoryUtils.get(gr, actionObject.getTargetVid());
            changeTargetVmPowerState(vm);
            // Runs only after the power change returned without throwing, so a VM whose power-on
            // threw is never recorded here.
            getTestCleanupInfo(request).accountPowerOff(InventoryTypeService.toVid(vm));
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            if (vm != null) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(Lang.get("common.power_on"), vm.getName(), Utils.getDescription(t)));
            }
        }
        // Reached only from the catch block, since every path through the try returns.
        return RunSiteRecoveryActionItemResponse.skipped(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.poweron.failed"));
    }

    private void changeTargetVmPowerState(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        // true asks for power on; the request carries the VM together with this flag.
        boolean powerVmsOn = true;
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, powerVmsOn));
    }
}
