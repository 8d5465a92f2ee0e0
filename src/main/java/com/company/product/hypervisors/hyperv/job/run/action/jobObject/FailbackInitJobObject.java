/*
 * Works out where a failback should place a replica VM: the target host, storage folder, target VM
 * id and one component mapping per replica disk. The result is saved on the source object and put
 * back into the run context. One method builds this from the OriginalInfo stored on the replica.
 * The other reads the live source VM of the replication job. Both throw a localized error when the
 * replica VM is not in inventory.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractFailbackInitJobObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackInitJobObject.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FailbackInitJobObject extends AbstractFailbackInitJobObject {

    public static final String BEAN_NAME = "HypervFailbackInitJobObject";

    @Override
    public void collectInformationFromOriginalInfo(RunJobObjectActionRequest request) throws Exception {
        gr.write(()->{
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            // The source object's source id is the replica here, so a missing replica stops the
            // failback.
            if (replicaVm == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.replica.not.exist"));
            }

            OriginalInfo originalInfo = replicaVm.getOriginalInfo();
            // OriginalInfo is written during replication by ApplyOriginalInfoToTargetObject.
            // Without it there is no location to fail back to.
            if (originalInfo == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.original.location.info.not.available", replicaVm.getName()));
            }
            List<JobObjectComponentMapping> componentMappings = new ArrayList<>();
            // Every replica disk is mapped to the same folder, the original VM's configuration
            // location.
            String targetPath = originalInfo.getStoragePath();
            for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
                componentMapping.setSourceVid(InventoryTypeService.toVid(vd))
                        .setTarget(targetPath)
                        .setTargetCurrent(targetPath)
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                        .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(componentMapping);
            }
            // The target VM id stays null unless the original VM still exists.
            String targetVid = null;
            VirtualMachine sourceVm = InventoryUtils.get(gr, originalInfo.getVid());
            try {
                if (hypervisorDiscoveryService.exists(sourceVm)) {
                    targetVid = originalInfo.getVid();
                }
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
            }
            sourceObject.setTargetLuVid(originalInfo.getLuVid())
                    .setTargetVid(targetVid)
                    .setTargetStoragePath(targetPath);
            sourceObject.updateComponentMappings(componentMappings);
            gr.save(sourceObject);
            // The saved object is put back into the context so actions that use the context later
            // see the new target and mappings.
            request.getContext().setSourceObject(sourceObject);
        });
    }

    @Override
    public void collectInformationFromReplicationJob(RunJobObjectActionRequest request, String sourceVid) throws Exception {
        gr.write(()->{
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (replicaVm == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.replica.not.exist"));
            }

            // Here the replication source VM must exist; sourceVid is passed in by the caller.
            VirtualMachine sourceVm = (VirtualMachine)InventoryUtils.getExisting(gr, sourceVid);

            List<JobObjectComponentMapping> componentMappings = new ArrayList<>();
            String targetLuVid = InventoryTypeService.toVid(sourceVm.getHost());
            String defaultTargetPath = sourceVm.getConfigLocation();
            VirtualDisk sourceVd;
            String targetPath;
            // Disks are paired by position. Replica disk i goes to the folder of source disk i.
            // For example, with 3 replica disks and 2 source disks, the first two go to the
            // folders holding the source disk files and the third goes to the source configuration
            // location.
            int i = 0;
            int totalSourceVMDisk = sourceVm.getVirtualDisks().size();
            for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                if (i < totalSourceVMDisk) {
                    sourceVd = sourceVm.getVirtualDisks().get(i++);
                    // Only the folder is kept. For example, "D:\VMs\app\disk1.vhdx" becomes
                    // "D:\VMs\app".
                    targetPath = FilenameUtils.getFullPathNoEndSeparator(sourceVd.getFileName());
                } else {
                    targetPath = defaultTargetPath;
                }
                JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
                componentMapping.setSourceVid(InventoryTypeService.toVid(vd))
                        .setTarget(targetPath)
                        .setTargetCurrent(targetPath)
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                        .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(componentMapping);
            }
            sourceObject.updateComponentMappings(componentMappings);
            sourceObject.setTargetLuVid(targetLuVid);
            sourceObject.setTargetStoragePath(defaultTargetPath);
            // Unlike the OriginalInfo path, the target VM id is always the replication source id.
            // No existence check is made.
            sourceObject.setTargetVid(sourceVid);
            gr.save(sourceObject);
            request.getContext().setSourceObject(sourceObject);
        });
    }

}
