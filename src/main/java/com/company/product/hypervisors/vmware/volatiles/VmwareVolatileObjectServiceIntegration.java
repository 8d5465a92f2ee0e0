/*
 * Removes VMware volatile objects, choosing the path from the stored object type. PLUGIN_OBJECT
 * entries go through the plugin removal, with a listener that reports the job, the resolved source
 * VM VID and the activity. GENERIC entries are dispatched on their VMware type to destroy a VM,
 * unregister a snapshot VM, remove a snapshot or destroy a datastore. Object and parent IDs are
 * read either as database IDs or as identifiers passed straight to the VMware services, depending
 * on that type. A missing target only raises a warning, so removing a vanished object ends without
 * error.
 */
package com.company.product.hypervisors.vmware.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Destroys the VM behind a GENERIC VM object.
     */
    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;
    /**
     * Checked for blocking jobs before any VM is destroyed.
     */
    @Autowired
    private JobService jobService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Used to resolve source VIDs, to unregister snapshot VMs and to remove snapshots.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private DatastoreService datastoreService;

    /**
     * The names must match the stored objectType string exactly, because remove maps it with
     * valueOf. An unknown or null value throws before anything is removed.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT, GENERIC
    }

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        String objectType = vo.getObjectType();
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);
        switch (type) {
            case PLUGIN_OBJECT:
                // Empty data yields no info. In that case no VID is resolved and the listener gets
                // a null activity.
                VmwareVolatileObjectInfo objectInfo = StringUtils.isEmpty(vo.getData()) ? null : gson.fromJson(vo.getData(), VmwareVolatileObjectInfo.class);
                Job job = request.getJob();
                String sourceItemVid = null;
                // A failed VM lookup is only logged. The plugin object is still removed, just
                // without a source VID in its events.
                try {
                    if (job != null && objectInfo != null) {
                        sourceItemVid = resolveVmVid(vo, objectInfo);
                    }
                } catch (VirtualMachineServiceException e) {
                    alerter.error(e);
                }
                // Events are raised under the system account rather than any user's.
                VmwareVolatileObjectPluginEventListener listener = new VmwareVolatileObjectPluginEventListener(EventConstants.SOURCE.VOLATILE_OBJECT,
                        integrationLocatorService, alerter, BasicAccountInfo.createSystem(), job, sourceItemVid, objectInfo == null ? null : objectInfo.getActivity());
                removePluginObject(vo, objectInfo, listener);
                break;
            case GENERIC:
                removeObject(vo);
                break;
            // Covers any enum constant that has no case above.
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Finds the VID of the VM a volatile object belongs to. The parent type name must map to a VM
     * type, the discovery item comes from the stored diId, and VMs are looked up by the parent ID
     * within that item. Only a single match gives a VID. Zero or several matches, a missing
     * discovery item, or a non-VM parent all return null.
     */
    private String resolveVmVid(VolatileObject vo, VmwareVolatileObjectInfo objectInfo) throws VirtualMachineServiceException {
        String sourceItemVid = null;
        if (vo.getParentTypeId() != null && objectInfo != null) {
            TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
            if (InventoryTypeService.isVm(typeinfo)) {
                VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, objectInfo.getDiId());
                if (di != null) {
                    Collection<VirtualMachine> vmList = virtualMachineService.getByDiscoveryItem(di, vo.getParentId());
                    if (vmList.size() == 1) {
                        sourceItemVid = InventoryTypeService.toVid(vmList.iterator().next());
                    }
                }
            }
        }
        return sourceItemVid;
    }

    /**
     * Treats a parent as owner when it is discovery-item aware and its discovery item's ID equals
     * the diId stored in the object's data. An object without data, or a parent without a
     * discovery item, is never a child.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        VmwareVolatileObjectInfo info = vo.getData() == null ? null
                : gson.fromJson(vo.getData(), VmwareVolatileObjectInfo.class);
        boolean isParent = false;
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            if (discoveryItem != null) {
                isParent = discoveryItem.getId().equals(info.getDiId());
            }
        }
        return isParent;
    }

    /**
     * Maps the object's type ID to a VmwareConstants.TYPE and runs the matching removal. Any
     * failure is wrapped in a VolatileObjectServiceException, including an unknown type name, an
     * unsupported type, or a malformed numeric ID from the helpers.
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            VmwareConstants.TYPE type = VmwareConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case VM:
                    removeVm(vo);
                    break;
                case VMWARE_SNAPSHOT_VM:
                    unregisterSnapshotVm(vo);
                    break;
                case VMWARE_SNAPSHOT:
                    removeSnapshot(vo);
                    break;
                case VMWARE_DATASTORE:
                    removeSnapshotDatastore(vo);
                    break;
                default:
                    throw new FeatureNotSupportedException("Volatile object type is not supported: " + type.toString());
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Here objectId is the VM's database ID, and a VM that no longer exists only raises a warning.
     * The VM is destroyed only when no job blocks it. Otherwise the warning reports how many jobs
     * are blocking and the VM is left in place.
     */
    private void removeVm(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getObjectId()));
            if (vm == null) {
                alerter.l7warn("vmware.services.volatile.no.item", vo.getName());
                return;
            }
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));
            if (response.getBlockingJobs().isEmpty()) {
                vmwareDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest().setVirtualMachine(vm));
            } else {
                alerter.l7warn("vmware.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
            }
        } catch (VmwareDiscoveryServiceException | JobServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * For a snapshot VM, parentId is the discovery item's database ID and objectId is passed
     * unchanged to unregisterVm. A missing item or a null object ID only raises a warning.
     */
    private void unregisterSnapshotVm(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, Long.valueOf(vo.getParentId()));
            if (di == null || vo.getObjectId() == null) {
                alerter.l7warn("vmware.services.volatile.no.item", vo.getName());
                return;
            }
            virtualMachineService.unregisterVm(di, vo.getObjectId());
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * For a snapshot, parentId is the owning VM's database ID and objectId identifies the snapshot
     * on that VM.
     */
    private void removeSnapshot(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getParentId()));
            if (vm == null) {
                alerter.l7warn("vmware.services.volatile.no.item", vo.getName());
                return;
            }
            virtualMachineService.removeSnapshot(vm, vo.getObjectId());
        } catch (VirtualMachineServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * For a datastore, parentId is the discovery item's database ID and objectId is handed to
     * destroyDatastore as the datastore identifier. Any exception is wrapped.
     */
    private void removeSnapshotDatastore(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, Long.valueOf(vo.getParentId()));
            String datastoreMorId = vo.getObjectId();
            if (di == null) {
                alerter.l7warn("vmware.services.volatile.no.item", vo.getName());
                return;
            }
            datastoreService.destroyDatastore(di, datastoreMorId);
        } catch (Exception e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Expects a VmwarePlugin. Any other plugin type fails the cast with a ClassCastException.
     */
    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        return ((VmwarePlugin) plugin).getEsxManagementService();
    }

    /**
     * The endpoint comes from the discovery item named by diId, so voInfo must be a
     * VmwareVolatileObjectInfo. A missing discovery item returns null.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, ((VmwareVolatileObjectInfo) voInfo).getDiId());
        return di == null ? null : vmwarePluginDtoHelperService.toPluginType(di);
    }

}
