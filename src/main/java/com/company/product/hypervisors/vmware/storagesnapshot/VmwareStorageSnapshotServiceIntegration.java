/*
 * Decides whether VMware virtual machines can be protected with a storage-array snapshot, and
 * hands storage mapping work to the device integrations for the supported device types. The per-VM
 * check requires every virtual disk to sit on the VM's configuration datastore. It then looks up
 * the array volume mapped to that datastore and reports whether the volume is accessible. The
 * per-job check reattaches the job inside a read closure and runs the per-VM check on each
 * selected source object, requiring all of them to share one host, datastore and storage volume.
 * Other methods report snapshot removal to the volatile object service and filter out VM
 * templates.
 */
package com.company.product.hypervisors.vmware.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareStorageSnapshotServiceIntegration implements StorageSnapshotServiceIntegration {

    /**
     * Resolver used to load inventory objects by vid and to run the job-level check inside
     * readAndReturn, where the job passed in is reattached.
     */
    @Autowired
    private GenericResolver                gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter                        alerter;

    @Autowired
    private VolatileObjectService          volatileObjectService;

    @Autowired
    private IntegrationLocatorService      integrationLocatorService;

    @Override
    public List<CommonConstants.StorageSnapshotDeviceType> getDeviceTypeSupported() {
        // The order of this list is also the lookup order in getStorageSnapshotVolume, so the
        // first device type that maps the datastore wins.
        return Arrays.asList(CommonConstants.StorageSnapshotDeviceType.HPE3PAR, CommonConstants.StorageSnapshotDeviceType.HPE_NIMBLE);
    }

    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm) {
        // The cast assumes the VMware discovery model. Example: config file on datastore 7 with
        // disks on datastores 7 and 9 fails the loop below and returns the not-on-one-datastore
        // message.
        com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vmwareVm = (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) vm;
        List<VirtualDisk> virtualDisks = vmwareVm.getVirtualDisks();
        boolean isSameDatastore = true;
        // Compared later with equals rather than ==, because boxed Long values outside the small
        // cached range are distinct objects.
        Long datastoreId = vmwareVm.getConfigLocation().getId();
        String datastoreVid = InventoryTypeService.toVid(vmwareVm.getConfigLocation());
        String hostMorId = vmwareVm.getHost()
                .getMorId();
        // An empty disk list leaves isSameDatastore true, so a VM without disks goes on to the
        // lookup using only its configuration datastore.
        for (VirtualDisk item : virtualDisks) {
            if (!datastoreId.equals(item.getDatastore()
                    .getId())) {
                isSameDatastore = false;
                break;
            }
        }
        if (!isSameDatastore) {
            return GetSupportedStorageSnapshotResponse
                    .notSupported(Lang.get("storage.snapshot.services.condition.disks.not.reside.on.one.datastore", vm.getName()));
        }
        // Only the configuration datastore is looked up; once the loop has passed, every disk is
        // on it too.
        Optional<StorageSnapshotVolume> volumeOptional = getStorageSnapshotVolume(datastoreId);
        if (!volumeOptional.isPresent()) {
            return GetSupportedStorageSnapshotResponse
                    .notSupported(Lang.get("storage.snapshot.services.condition.disks.not.reside.on.storage", vm.getName()));
        }
        StorageSnapshotVolume volume = volumeOptional.get();
        // An inaccessible volume still reports its device type, vid and name so the reason can
        // name the storage, but the response is not supported.
        if (!volume.isAccessible()) {
            return GetSupportedStorageSnapshotResponse.notSupportedByStorageInaccessible(volume.getDeviceType(), InventoryTypeService.toVid(volume),
                    volume.getVolumeName(), datastoreVid, Lang.get("storage.snapshot.services.condition.storage.inaccessible", volume.getName()));
        }
        // The host id is returned so the job-level check can require all VMs to run on one host.
        return GetSupportedStorageSnapshotResponse.supported(volume.getDeviceType(), InventoryTypeService.toVid(volume), volume.getVolumeName(),
                datastoreVid, hostMorId);

    }

    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(Job initialJob, List<String> sourceVids) {

        try {
            // The generic result is cast from the response; reattaching inside the read closure
            // lets the job's objects and the VMs be loaded.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() {
                    Job job = gr.reattach(initialJob);
                    String storageVid = null;
                    String hostMorId = null;
                    String hypervisorStorageVid = null;
                    // Starting as not supported means a job with no objects, or with every object
                    // filtered out by sourceVids, yields not supported.
                    GetSupportedStorageSnapshotResponse response = GetSupportedStorageSnapshotResponse.notSupported();
                    for (SourceObject iterator : job.getObjects()) {
                        // A null sourceVids checks every object of the job; otherwise only objects
                        // whose source vid is in the list are checked.
                        if (sourceVids != null && !sourceVids.contains(iterator.getSourceVid())) {
                            continue;
                        }

                        VirtualMachine vm = getExistingVm(iterator.getSourceVid());
                        // The first VM that fails the per-VM check ends the scan, and its own
                        // reason is returned unchanged.
                        response = getSupportedStorageSnapshot(vm);
                        if (!response.isSupported()) {
                            return (T) response;
                        }
                        // The null checks skip comparison for the first accepted VM. Checks run
                        // host, then datastore, then storage, so VM A on host h1 and VM B on host
                        // h2 return the one-host message when B is reached, even if their storage
                        // also differs.
                        if (hostMorId != null && !response.getHostMorId()
                                .equals(hostMorId)) {
                            return (T) GetSupportedStorageSnapshotResponse
                                    .notSupported(Lang.get("storage.snapshot.services.condition.vms.not.reside.on.one.host"));
                        }
                        if (hypervisorStorageVid != null && !response.getHypervisorStorageVid()
                                .equals(hypervisorStorageVid)) {
                            return (T) GetSupportedStorageSnapshotResponse
                                    .notSupported(Lang.get("storage.snapshot.services.condition.vms.not.reside.on.one.datastore"));
                        }
                        if (storageVid != null && !response.getStorageVid()
                                .equals(storageVid)) {
                            return (T) GetSupportedStorageSnapshotResponse
                                    .notSupported(Lang.get("storage.snapshot.services.condition.vms.not.reside.on.one.storage"));
                        }
                        // This VM's values become the reference for the next object.
                        storageVid = response.getStorageVid();
                        hostMorId = response.getHostMorId();
                        hypervisorStorageVid = response.getHypervisorStorageVid();
                    }
                    // When every selected VM passes, the last VM's response is returned, carrying
                    // the shared storage, datastore and host.
                    return (T) response;
                }
            });
        } catch (Exception e) {
            // Any exception from loading or checking is logged through the job alerter and not
            // rethrown.
            alerter.error(e);
        }
        // Reached only after an exception, since a normal closure result is returned directly.
        return GetSupportedStorageSnapshotResponse.notSupported();

    }

    @Override
    public void reportRemovalSnapshotVolatileObject(Job job, VirtualMachine vm, String snapshotId) {
        try {
            // Describes the removed object as a VMware snapshot whose parent is the VM, keyed by
            // the VM's plugin identifier and the snapshot id, and ties it to the job.
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest().setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString())
                    .setParentType(VmwareConstants.TYPE.VM)
                    .setParentIdentifier(vm.getPluginIdentifier())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setJob(job);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            // A failed report is only logged, so the caller carries on without an error.
            alerter.error(e);
        }
    }

    @Override
    public void scanMapping(DiscoveryItem discoveryItem) {
        // Each supported device integration scans mappings for the discovery item in turn; the
        // integration map is fetched again for each device type.
        List<CommonConstants.StorageSnapshotDeviceType> deviceTypes = getDeviceTypeSupported();
        for (CommonConstants.StorageSnapshotDeviceType deviceType : deviceTypes) {
            StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService
                    .getIntegrations(StorageSnapshotDeviceServiceIntegration.class)
                    .get(deviceType);
            integration.scanMappingDevice(discoveryItem);
        }
    }

    @Override
    public void removeMapping(DiscoveryItem discoveryItem) {
        // Same walk as scanMapping, asking each device integration to remove its mappings instead.
        List<CommonConstants.StorageSnapshotDeviceType> deviceTypes = getDeviceTypeSupported();
        for (CommonConstants.StorageSnapshotDeviceType deviceType : deviceTypes) {
            StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService
                    .getIntegrations(StorageSnapshotDeviceServiceIntegration.class)
                    .get(deviceType);
            integration.removeMappingDevice(discoveryItem);
        }
    }

    /**
     * Returns the first mapping found for the VMware datastore id, trying device types in
     * getDeviceTypeSupported order, or empty when none of them maps it.
     */
    public Optional<StorageSnapshotVolume> getStorageSnapshotVolume(Long storageId) {
        List<CommonConstants.StorageSnapshotDeviceType> deviceTypes = getDeviceTypeSupported();
        for (CommonConstants.StorageSnapshotDeviceType deviceType : deviceTypes) {
            StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService
                    .getIntegrations(StorageSnapshotDeviceServiceIntegration.class)
                    .get(deviceType);

            Optional<StorageSnapshotVolume> volumeOptional = integration
                    .getMappingByHypervisorStorageId(CommonConstants.HvType.VMWARE, storageId);
            if (volumeOptional.isPresent()) {
                return volumeOptional;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean isAllSourceVmTemplate(JobRunContext jobRunContext) {
        // Only steps with run type RUN are checked, so an empty step map, or one with no RUN step,
        // returns true.
        ExecutionStepState executionStepState = jobRunContext.getActionState(ExecutionStepState.class);
        for (Map.Entry<String, ExecutionStepMetadata> entry : executionStepState.getJobObjectToStep()
                .entrySet()) {
            ExecutionStepMetadata executionStepMetadata = entry.getValue();
            if (ExecutionStepMetadata.RUN_TYPE.RUN == executionStepMetadata.getRunType()) {
                // The VM is loaded by the step's source vid, and the first one that is not a
                // template returns false.
                VirtualMachine vm = getExistingVm(executionStepMetadata.getSrcInfo()
                        .getVid());
                if (!vm.isVmTemplate()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public List<String> extractSourceVmVid(List<String> vids) {
        List<String> sourceVmVids = new ArrayList<>();
        // Empty input returns an immutable empty list; non-empty input returns a new mutable list
        // even when nothing matches.
        if (vids.isEmpty()) {
            return Collections.emptyList();
        }
        for (String vid : vids) {
            VirtualMachine vm = getExistingVm(vid);
            // Keeps only vids that resolve to a VM that is not a template; vids resolving to null
            // are dropped.
            if (vm != null && !vm.isVmTemplate()) {
                sourceVmVids.add(vid);
            }
        }
        return sourceVmVids;
    }

    /**
     * Loads the inventory object for a vid through the resolver and casts it to VirtualMachine;
     * shared by the job check, the template check and the vid filter.
     */
    VirtualMachine getExistingVm(String vid) {
        return (VirtualMachine) InventoryUtils.getExisting(gr, vid);
    }
}
