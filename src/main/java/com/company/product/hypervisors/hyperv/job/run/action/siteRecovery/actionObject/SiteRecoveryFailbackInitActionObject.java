/*
 * Fills in the target side of a failback action object from one of two sources: the replica VM's
 * original info or the replication job object behind the replica. Both methods work inside a
 * gr.write block and reattach the action object. Each builds one NORMAL component mapping per
 * replica virtual disk, sets the target LU vid, storage path and VM vid, saves the object and puts
 * it back on the request. With original info, every disk goes to the original storage path and the
 * target VM is kept only if it still exists. With the replication job, the disks follow the source
 * VM's disks by position.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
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
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervFailbackInitActionObject")
@Scope("prototype")
public class SiteRecoveryFailbackInitActionObject extends AbstractSiteRecoveryFailbackInitActionObject {
    /**
     * This function will fill all the missing details of action object from replica VM (original info etc)
     */
    @Override
    public void collectInformationFromOriginalInfo(final RunSiteRecoveryActionItemRequest request) throws Exception {

        // Everything below, including the checks that throw, runs inside the gr.write block, so
        // the updates and the save happen together in that block.
        gr.write(() -> {

            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            VirtualMachine replicaVm = InventoryUtils.get(gr, actionObject.getSourceVid());

            // A missing replica stops the method before any field of the action object changes.
            if (replicaVm == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exists"));
            }
            OriginalInfo originalInfo = replicaVm.getOriginalInfo();

            // Without original info there is no storage path or LU vid to use; the message names
            // the replica VM.
            if (originalInfo == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.original.location.info.not.available",
                        replicaVm.getName()));
            }
            List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> componentMappings = new ArrayList<>();
            String targetPath = originalInfo.getStoragePath();

            // Every disk targets the same folder; a replica with three disks gives three mappings
            // that all point at the original storage path.
            for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                SiteRecoveryFailbackActionDetailsObjectComponentMapping componentMapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                componentMapping.setSourceVid(InventoryTypeService.toVid(vd)).setTarget(targetPath).setType(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(componentMapping);
            }

            // Stays null unless the original VM is found on the hypervisor; a discovery error is
            // only logged, so the null target vid still gets saved.
            String targetVid = null;
            VirtualMachine sourceVm = InventoryUtils.get(gr, originalInfo.getVid());
            try {
                if (hypervisorDiscoveryService.exists(sourceVm)) {
                    targetVid = originalInfo.getVid();
                }
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
            }

            // The LU vid and storage path are always copied from original info, even when the
            // target VM vid is null.
            actionObject.setTargetLuVid(originalInfo.getLuVid())
                    .setTargetVid(targetVid)
                    .setTargetStoragePath(targetPath);

            actionObject.updateComponentMappings(componentMappings);

            gr.save(actionObject);
            // The request now carries the saved object, so later steps see the filled-in target
            // fields.
            request.setSiteRecoveryObject(actionObject);
        });
    }

    /**
     * This function will fill all the missing details of action object from replication job from which failback action was requested
     */
    @Override
    public void collectInformationFromReplicationJob(final RunSiteRecoveryActionItemRequest request, final JobObject replicationJobObject) throws Exception {
        gr.write(() -> {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            VirtualMachine replicaVm = InventoryUtils.get(gr, actionObject.getSourceVid());

            if (replicaVm == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exist"));
            }

            // Unlike the replica lookup above, this one uses getExisting, so the replication job's
            // source VM must be present.
            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());

            List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> componentMappings = new ArrayList<>();

            // The target LU is the source VM's current host, and its configuration location is the
            // fallback folder for extra disks.
            String targetLuVid = InventoryTypeService.toVid(sourceVm.getHost());
            String defaultTargetPath = sourceVm.getConfigLocation();

            int i = 0;
            int totalSourceVMDisk = sourceVm.getVirtualDisks().size();
            String targetPath;

            for (VirtualDisk vd : replicaVm.getVirtualDisks()) {

                // Disks are matched by position, not identity. With three replica disks and two
                // source disks, the first two target the folders of source disks one and two (file
                // name and trailing separator dropped), and the third targets the configuration
                // location.
                if (i < totalSourceVMDisk) { // match the disks in order until the disks are available in source VM, set default path after that
                    VirtualDisk sourceVd = sourceVm.getVirtualDisks().get(i++);
                    targetPath = FilenameUtils.getFullPathNoEndSeparator(sourceVd.getFileName());
                } else {
                    targetPath = defaultTargetPath;
                }
                SiteRecoveryFailbackActionDetailsObjectComponentMapping componentMapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                componentMapping.setSourceVid(InventoryTypeService.toVid(vd)).setTarget(targetPath).setType(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(componentMapping);
            }
            actionObject.updateComponentMappings(componentMappings);
            actionObject.setTargetLuVid(targetLuVid);
            // The storage path is the configuration location, even when every disk mapping points
            // somewhere else.
            actionObject.setTargetStoragePath(defaultTargetPath);
            // The target VM is always the replication job's source VM, with no existence check
            // like the one in the original-info method.
            actionObject.setTargetVid(replicationJobObject.getSourceVid());

            gr.save(actionObject);
            request.setSiteRecoveryObject(actionObject);
        });
    }
}
