/*
 * Turns a replication job object around after site recovery, so that it runs from the action
 * object's target VM to the replica. Inside one write closure it swaps the job object's source and
 * target ids and clears its custom state and component mappings. It then builds one NORMAL mapping
 * for each disk of the new source VM. Each disk goes to the replica's datastore for a disk of the
 * same name, or to the job object's target storage otherwise. The run is skipped when there is no
 * VM replication job object, and any error becomes a non-retryable failure.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/*
 * Reconfigure the replication job for the VM.
 */
@Component("SiteRecoveryVmwareReconfigureReplicationJob")
@Scope("prototype")
public class SiteRecoveryReconfigureReplicationJob extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
        try {
            JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();

            // Skipped, not failed, when the item has no replication job object or that object's
            // source is not a VM.
            if (replicationJobObject == null || !InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            // get the site recovery object
            final SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

            // The message is logged against the action object's target VM id, which becomes the
            // job object's new source.
            alerter.l7info(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.reconfigure.replication.job", replicationJobObject.getName(),
                    replicationJobObject.getJob().getName()), actionObject.getTargetVid());

            gr.write(() -> {
                JobObject localReplicationJobObject = gr.reattach(replicationJobObject);
                // When this VM does not resolve, the id swap and the cleanup still happen, but no
                // mappings are added.
                VirtualMachine sourceVm = InventoryUtils.get(gr, actionObject.getTargetVid());
                VirtualMachine replicaVm = InventoryUtils.get(gr, actionObject.getSourceVid());

                localReplicationJobObject.setSourceVid(actionObject.getTargetVid());
                localReplicationJobObject.setTargetVid(actionObject.getSourceVid());

                // Custom state is cleaned up through the job operation service only when present.
                // It is set to null in every case, so none is carried into the reversed job
                // object.
                if (localReplicationJobObject.getCustomState() != null) {
                    Job replicationJob = gr.reattach(replicationJobObject.getJob());
                    jobOperationUtilityService.cleanupCustomState(replicationJob, localReplicationJobObject);
                }
                localReplicationJobObject.setCustomState(null);

                localReplicationJobObject.getComponentMappings().clear();

                // disk to storage map for the replica
                HashMap<String, String> diskToStorage = new HashMap<>();
                // Maps each replica disk name to its datastore, so a source disk with the same
                // name is replicated onto that same datastore.
                for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                    String targetVid = InventoryTypeService.toVid(vd.getDatastore());
                    diskToStorage.put(vd.getName(), targetVid);
                }
                // copy component mappings from replica, use replica disk storage if source disk exists in replica, use target site options storage otherwise
                if (sourceVm != null) {
                    for (VirtualDisk vd : sourceVm.getVirtualDisks()) {
                        String sourceVid = InventoryTypeService.toVid(vd);
                        String targetVid = diskToStorage.get(vd.getName());
                        if (targetVid == null) {
                            // For example, with source disks A and B and a replica holding only A
                            // on ds1, A targets ds1 and B targets the storage id read from the
                            // replicationJobObject reference.
                            targetVid = replicationJobObject.getTargetStorageVid();
                        }
                        JobObjectComponentMapping mapping = new JobObjectComponentMapping();
                        // The type and current type, and the target and current target, are given
                        // matching values.
                        mapping
                                .setSourceVid(sourceVid)
                                // original mapping is NORMAL
                                .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                                .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL)

                                .setTargetVid(targetVid)
                                .setTargetCurrentVid(targetVid);
                        localReplicationJobObject.getComponentMappings().add(mapping);
                    }
                }
                gr.save(localReplicationJobObject);
            });

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Failures here are not retryable, unlike the exception path of
            // SelectDifferentialMode.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }

}
