/*
 * Records on a replicated VMware VM's replica where that VM came from, as an original info object.
 * SiteRecoveryFailbackInitActionObject and SelectDifferentialMode read this object back. In one
 * write closure the action reads the replication job object's source VM. If that VM resolves, it
 * copies the VM's id, name, host, config storage and folder, plus the job's three differential
 * tracking options, onto the replica's original info, then saves the replica. The action succeeds
 * whenever a VM replication job object exists, even if the write throws.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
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

/**************************************************************
 * Extract the source VM information and store it on the replica so we can revert back
 */
@Component("SiteRecoveryVmwareVmSetOriginalInfo")
@Scope("prototype")
public class SiteRecoveryVmSetOriginalInfo extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    /**
     * These fields hide the gr and alerter that the other AbstractActionItemRunAction subclasses
     * use without declaring them, so this class works with its own injected instances; the alerter
     * is the one qualified as AlerterJobs.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
        // This lookup runs outside the try, so an exception here is not caught by the handler
        // below.
        JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();

        if (replicationJobObject == null || !InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
            return RunSiteRecoveryActionItemResponse.skipped();
        }

        try {
            gr.write(() -> {
                SourceObject actionObject = request.getSiteRecoveryObject();
                // Re-attach replication job
                JobObject localReplicationJobObject = gr.reattach(replicationJobObject);
                // We get the VM, set the original info and store it
                // the source VM might not exist anymore
                VirtualMachine sourceVm = InventoryUtils.getExisting(gr, localReplicationJobObject.getSourceVid());
                // When the source VM no longer resolves, nothing is written and the action still
                // succeeds.
                if (sourceVm != null) {
                    String originalVid = InventoryTypeService.toVid(sourceVm);
                    String originalName = sourceVm.getName();
                    String originalLuVid = InventoryTypeService.toVid(sourceVm.getHost());
                    String originalStorageVid = InventoryTypeService.toVid(sourceVm.getConfigLocation());
                    // A source VM without a folder stores a null folder id.
                    String originalFolderVid = sourceVm.getFolder() != null ? InventoryTypeService.toVid(sourceVm.getFolder()) : null;

                    VirtualMachine replicaVm = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
                    // if new (was never set), create original info object
                    if (replicaVm.getOriginalInfo() == null) {
                        replicaVm.setOriginalInfo(new OriginalInfo());
                    }
                    // Values are overwritten on every run, so the original info reflects the
                    // source VM and the job options as they were at the latest run.
                    replicaVm.getOriginalInfo()
                            .setVid(originalVid)
                            .setName(originalName)
                            .setLuVid(originalLuVid)
                            .setStorageVid(originalStorageVid)
                            .setFolderVid(originalFolderVid)
                            .setDifferentialTrackingMode(localReplicationJobObject.getJob().getJobOptions().getDifferentialTrackingMode())
                            .setDifferentialTrackingFallbackMode(localReplicationJobObject.getJob().getJobOptions().getDifferentialTrackingFallbackMode())
                            .setDifferentialTrackingFallbackBehavior(localReplicationJobObject.getJob().getJobOptions().getDifferentialTrackingFallbackBehavior());

                    gr.save(replicaVm);
                }
            });
        } catch (Exception e) {
            //never fail
            alerter.error(e);
        }
        // Reached both after a normal write and after a caught exception, so a failed write is
        // only reported.
        return RunSiteRecoveryActionItemResponse.succeeded();
    }
}
