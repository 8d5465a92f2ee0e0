/*
 * Works out where a VMware failback should put the replica back, updating the site recovery action
 * object inside a write closure. Two sources are supported: the original info stored on the
 * replica VM, or the source VM of the replication job. In both cases each replica disk becomes a
 * NORMAL component mapping, and the target host, storage, folder and VM ids are set on the action
 * object. The object is then saved and set back on the request.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryFailbackInitActionObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareFailbackInitActionObject")
@Scope("prototype")
public class SiteRecoveryFailbackInitActionObject extends AbstractSiteRecoveryFailbackInitActionObject {
    @Override
    public void collectInformationFromOriginalInfo(final RunSiteRecoveryActionItemRequest request) throws Exception {
        // All reads and the save run in one write closure. An exception for a missing replica or
        // missing original info stops the update before gr.save is reached.
        gr.write(() -> {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // get the replica
            VirtualMachine replicaVm = InventoryUtils.get(gr, actionObject.getSourceVid());
// null: This can happen is the replica was somehow removed from the site!
            if (replicaVm == null) {
                // Fails the action when the replica VM id no longer resolves in the inventory; the
                // message text comes from Lang.
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exist"));
            }

            // get the original info
            OriginalInfo originalInfo = replicaVm.getOriginalInfo();

            if (originalInfo == null) {
                // Without original info there is no recorded location to fail back to, so the
                // action fails, with the replica's name in the message.
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.original.location.info.not.available", replicaVm.getName()));
            }

            List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> componentMappings = new ArrayList<>();

            // get list of replica disks
            VirtualMachine localReplicaVm = gr.reattach(replicaVm);
            // Every replica disk maps to the same target, the original storage id. For example, a
            // replica with disks A and B yields two mappings, both targeting
            // originalInfo.getStorageVid().
            for (VirtualDisk vd : localReplicaVm.getVirtualDisks()) {
                String sourceVid = InventoryTypeService.toVid(vd);
                String targetVid = originalInfo.getStorageVid();
                SiteRecoveryFailbackActionDetailsObjectComponentMapping componentMapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                componentMapping
                        .setSourceVid(sourceVid)
                        .setTargetVid(targetVid)
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(componentMapping);
            }

            // original VM (is on location refered to in original info) might not be available
            // in this case the target VM stays null
            String targetVid = null;
            VirtualMachine sourceVm = InventoryUtils.get(gr, originalInfo.getVid());

            // targetVid is set only when the discovery service confirms that the original VM
            // exists. A discovery error is reported and leaves targetVid null, so the failback
            // goes on without an existing target VM.
            try {
                if (hypervisorDiscoveryService.exists(sourceVm)) {
                    targetVid = originalInfo.getVid();
                }
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
            }

            // The LU, storage and folder ids are taken from original info even when the original
            // VM is gone.
            actionObject
                    .setTargetLuVid(originalInfo.getLuVid())
                    .setTargetVid(targetVid)
                    .setTargetStorageVid(originalInfo.getStorageVid())
                    .setTargetVmFolderVid(originalInfo.getFolderVid());

            // Unlike collectInformationFromReplicationJob, this path does not clear the existing
            // mappings itself before calling updateComponentMappings.
            actionObject.updateComponentMappings(componentMappings);

            gr.save(actionObject);
            // The saved object is set on the request, so the caller holds the instance that was
            // just stored.
            request.setSiteRecoveryObject(actionObject);
        });
    }

    @Override
    public void collectInformationFromReplicationJob(final RunSiteRecoveryActionItemRequest request, JobObject replicationJobObject) throws Exception {
        gr.write(() -> {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // get the replica
            VirtualMachine replicaVm = InventoryUtils.get(gr, actionObject.getSourceVid());
// null: This can happen is the replica was somehow removed from the site!
            if (replicaVm == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exist"));
            }
            // get the (clone) source VM
            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
            // sourceVm is the replication job's source, and it supplies the host, config storage,
            // folder and per-disk datastores. Existing mappings on the action object are cleared
            // before the new ones are attached.
            actionObject.getComponentMappings().clear();

            List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> componentMappings = new ArrayList<>();
            // The source VM's host becomes the target LU, and its config location becomes both the
            // target storage and the fallback for unmatched disks.
            String targetLuVid = InventoryTypeService.toVid(sourceVm.getHost());
            String originalStorageVid = InventoryTypeService.toVid(sourceVm.getConfigLocation());
            // this might be null!
            String originalFolderVid = sourceVm.getFolder() != null ? InventoryTypeService.toVid(sourceVm.getFolder()) : null;

            // create map for disk->storage at original storage location
            HashMap<String, String> diskToStorage = new HashMap<>();
            // Disks are matched by name, not id. If two source disks share a name, the later one
            // overwrites the earlier one in the map.
            for (VirtualDisk vd : sourceVm.getVirtualDisks()) {
                String targetVid = InventoryTypeService.toVid(vd.getDatastore());
                diskToStorage.put(vd.getName(), targetVid);
            }

            // get list of replica disks for mapping, use new storage location or original storage location
            for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                String sourceVid = InventoryTypeService.toVid(vd);
                String targetVid = diskToStorage.get(vd.getName());
                // replica disk does not exist at original location, use original storage location
                if (targetVid == null) {
                    // For example, with source disks A on ds1 and B on ds2 and replica disks A and
                    // C, A maps to ds1, while C has no match and falls back to the source's config
                    // storage.
                    targetVid = originalStorageVid;
                }
                SiteRecoveryFailbackActionDetailsObjectComponentMapping componentMapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                componentMapping
                        .setSourceVid(sourceVid)
                        .setTargetVid(targetVid)
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(componentMapping);
            }

            // The target VM is the replication job's source VM itself. The folder id is null when
            // that VM has no folder.
            actionObject
                    .updateComponentMappings(componentMappings)
                    .setTargetLuVid(targetLuVid)
                    .setTargetVid(replicationJobObject.getSourceVid())
                    .setTargetStorageVid(originalStorageVid)
                    .setTargetVmFolderVid(originalFolderVid);

            gr.save(actionObject);
            request.setSiteRecoveryObject(actionObject);
        });
    }
}
