/*
 * Runs transactional updates on persisted job objects, their runtime info and their component
 * mappings. Each method reattaches the passed entity through the resolver and works on the
 * returned instance rather than the argument. It then saves the changed child entity and wraps any
 * failure in JobObjectServiceException or JobServiceException. updateJobObject repoints a source
 * object's disk mappings to a VM's current disks, matched by disk name. updateOriginalLocation
 * delegates to the integration registered for the job's hypervisor type.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobObjectService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

        /**
         * Only the runtime-info row is saved, not the job object. Any exception is wrapped, and
         * rollbackFor Throwable rolls the transaction back on it.
         */
        @Transactional(readOnly = false, rollbackFor = Throwable.class)
        public void updateJobObjectRuntimeStatus(JobObject jobObject, JobObjectRuntimeInfo.STATUS status) throws JobObjectServiceException {
        try {
            jobObject = gr.reattach(jobObject);
            JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
            runtimeInfo.setStatus(status);
            gr.save(runtimeInfo);
        } catch (Exception e) {
            throw new JobObjectServiceException(e);
        }
    }

        @Transactional(readOnly = false, rollbackFor = Throwable.class)
        public void updateIsolatedNetworkIdentifier(JobObject jobObject, @N String networkIdentifier) throws JobObjectServiceException {
            try {
                jobObject = gr.reattach(jobObject);
                JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
                runtimeInfo.setIsolatedNetworkIdentifier(networkIdentifier);
                gr.save(runtimeInfo);
            } catch (Exception e) {
                throw new JobObjectServiceException(e);
            }
        }

        /**
         * Only mappings whose source vid is a virtual NIC get the new target network vid, and each
         * is saved on its own. Disk and other mappings keep their values.
         */
        @Transactional(readOnly = false, rollbackFor = Throwable.class)
        public void updateTargetNetworkVid(JobObject jobObject, @N String targetNetworkVid) throws JobObjectServiceException {
            try {
                jobObject = gr.reattach(jobObject);

                jobObject.getComponentMappings().forEach((componentMapping -> {
                    if(InventoryTypeService.isVirtualNic(componentMapping.getSourceVid())) {
                        componentMapping.setTargetNetworkVid(targetNetworkVid);

                        gr.save(componentMapping);
                    }
                }));


            } catch (Exception e) {
                throw new JobObjectServiceException(e);
            }
        }

    /**
     * Not transactional. The job is passed to gr.initialize on the reattached object before being
     * returned, and any Throwable becomes a JobServiceException.
     */
    public Job getJob(JobObject jobObject) throws JobServiceException {
        try {
            jobObject = gr.reattach(jobObject);
            gr.initialize(jobObject.getJob());
            return jobObject.getJob();
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * All work runs inside gr.write. The integration is chosen from the map returned by
     * getIntegrations, keyed by the job's hypervisor type. The integration updates the original
     * location from the last savepoint, and then the job object is saved.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateOriginalLocation(JobObject jobObject) throws JobObjectServiceException {
        try {
            gr.write(() -> {
                JobObject jobObjectUpdate = gr.reattach(jobObject);

                JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class)
                        .get(jobObjectUpdate.getJob().getHvType());

                integration.updateOriginalLocationByLastSavepoint(jobObjectUpdate.getJob().getType(), jobObjectUpdate);

                gr.save(jobObjectUpdate);
            });
        } catch (Exception e) {
            throw new JobObjectServiceException(e);
        }
    }

    /**
     * The source vid is replaced with the VM's vid before the mappings are revisited. Every
     * mapping is then checked against the VM's current disk list.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateJobObject(SourceObject sourceObject, VirtualMachine virtualMachine) throws JobServiceException {
        try {
            sourceObject = gr.reattach(sourceObject);
            sourceObject.setSourceVid(InventoryTypeService.toVid(virtualMachine));
            virtualMachine = gr.reattach(virtualMachine);
            List<? extends VmVirtualDisk> virtualDisks = virtualMachine.getVirtualDisks();
            for (ComponentMapping jcm : sourceObject.getComponentMappings()) {
                updateJobObjectComponentMapping(jcm, virtualDisks);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Acts only on disk mappings. It resolves the mapped disk, then compares names
     * case-insensitively, so a mapping to "Disk1" matches an active "disk1". The loop does not
     * stop at a match, so if several active disks share the name, the last one in the list ends up
     * in the mapping, and each match is logged.
     */
    private void updateJobObjectComponentMapping(ComponentMapping jcm, List<? extends VmVirtualDisk> virtualDisks) {
        if (InventoryTypeService.isVirtualDisk(jcm.getSourceVid())) {
            VmVirtualDisk vd = (VmVirtualDisk) InventoryUtils.getExisting(gr, jcm.getSourceVid());
            for (VmVirtualDisk activeDisk : virtualDisks) {
                if (activeDisk.getName().equalsIgnoreCase(vd.getName())) {
                    jcm.setSourceVid(InventoryTypeService.toVid(activeDisk));
                    jcm.setSourceComponent(activeDisk);
                    alerter.l7info("services.job.object.update.disk.mapping", InventoryTypeService.toVid(activeDisk));
                }
            }
        }
    }
}
