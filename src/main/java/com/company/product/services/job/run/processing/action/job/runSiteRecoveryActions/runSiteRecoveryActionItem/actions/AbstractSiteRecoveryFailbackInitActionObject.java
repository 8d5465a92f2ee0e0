package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reset action object custom state, decide on new action item target based on fail-back recovery target selection
 * and collect information from original and replication jobs, and verify that replica entity of the action item still
 * exist (vm during fail-back).
 */
public abstract class AbstractSiteRecoveryFailbackInitActionObject extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {

            // The custom state is reset for every failback, before the branch on target location.
            SourceObject actionObject = request.getSiteRecoveryObject();
            // reset custom state of action object.
            resetCustomState(request.getActionRunContext().getAction(), actionObject);

            // A failback to a new location only clears the target and succeeds here. The
            // collection and replica checks below apply only to original-location failbacks.
            if (!SiteRecoveryActionUtils.isFailbackToOriginalLocation(request.getSiteRecoveryActionWithDetails())) {
                // reset target of action object, any failback to original location collects info from replicate job
                // or action object.
                resetTargetActionObject(actionObject);
                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            // collect info for original Vm location failback
            if (canGetInfoFromReplicationJob(request)) {
                // get info from replication job.
                JobObject replicationJobObject = request
                        .getActionItemContext().getReplicationJobObject();
                // The replication job is used only when its source VM is in inventory and still
                // exists on the hypervisor. Otherwise the original info is used.
                collectInformationFromReplicationJob(request, replicationJobObject);
            } else {
                collectInformationFromOriginalInfo(request);
            }

            // verify that replica entity still exist in the system.
            VirtualMachine replicaVm = getReplicaVm(request);
            // A missing inventory entry and a VM gone from the hypervisor give the same failure.
            // This failure keeps the default retry setting.
            if (replicaVm == null || !hypervisorDiscoveryService.exists(replicaVm)) {
                String replicaVmType = SiteRecoveryActionUtils.getVmTypeDescription(replicaVm, eventRenderingService);
                return RunSiteRecoveryActionItemResponse.failed(Lang.get(
                        "services.jobrunner.job.action.site.recovery.action.item.processing.replica.vm.not.exist",
                        new Object[]{replicaVmType}));
            }

            return RunSiteRecoveryActionItemResponse.succeeded();

        } catch (Throwable t) {
            // The catch-all turns any error, including one from the abstract collectors, into a
            // non-retryable failure with the message as reason.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false).setReason(t.getMessage());
        }
    }

    /**
     * Reset target of action object.
     * <p>
     * This method marks that action item target does not exist.
     */
    protected void resetTargetActionObject(SourceObject actionObject) {
        // The reattached copy is the one changed and saved. The caller's reference is not updated.
        actionObject = gr.reattach(actionObject);
        actionObject.setTargetVid(null);
        gr.save(actionObject);
    }

    /**
     * Cleanup and reset in-memory custom state of source object.
     */
    private void resetCustomState(SiteRecoveryAction action, SourceObject actionObject)
            throws JobServiceException {
        // Existing custom state is cleaned up through the job operation service before it is
        // cleared. A null state skips that call but is still saved as null.
        actionObject = gr.reattach(actionObject);
        if (actionObject.getCustomState() != null) {
            jobOperationUtilityService
                    .cleanupCustomState(action, actionObject);
        }
        actionObject.setCustomState(null);
        gr.save(actionObject);
    }

    /**
     * @return True if the replication job object exists, its source is a VM and that VM still exists
     */
    private boolean canGetInfoFromReplicationJob(RunSiteRecoveryActionItemRequest request) {
        JobObject replicationJobObject = request
                .getActionItemContext().getReplicationJobObject();
        // A missing replication job object, or a source that is not a VM, leads to the
        // original-info path.
        if (replicationJobObject != null && InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
            VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, replicationJobObject.getSourceVid());
            if (sourceVm == null) {
                return false;
            }
            try {
                return hypervisorDiscoveryService.exists(sourceVm);
            } catch (HypervisorDiscoveryServiceException e) {
                // A discovery error is logged and counted as "VM not present". It selects the
                // original-info path instead of failing the run.
                alerter.error(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Collect info from original site when the replication job source cannot be used.
     */
    protected abstract void collectInformationFromOriginalInfo(RunSiteRecoveryActionItemRequest request)
            throws Exception;

    /**
     * Collect info from replication job, this method is called when the replication job source still exists in the
     * system.
     */
    protected abstract void collectInformationFromReplicationJob(RunSiteRecoveryActionItemRequest request,
                                                                 JobObject replicationJobObject)
            throws Exception;

    /**
     * Return action object replica entity, the source VM of the site recovery object.
     */
    protected VirtualMachine getReplicaVm(RunSiteRecoveryActionItemRequest request) {
        // By default the site recovery object's source vid is taken as the replica. A null result
        // is reported by run as a missing replica.
        return (VirtualMachine) InventoryUtils.get(gr, request.getSiteRecoveryObject().getSourceVid());
    }
}
