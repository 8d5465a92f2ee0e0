/*
 * Removes volatile objects left on Nutanix and matches them to their parents. remove dispatches on
 * the stored object type. For plugin objects, the JSON data is parsed into
 * NutanixVolatileObjectInfo, a source VM vid is resolved when a job is present, and the object
 * goes to removePluginObject with an event listener. Generic objects go by type id to VM or
 * snapshot removal. isParentOf and constructEndpointInfo both depend on the discovery item id kept
 * in that JSON.
 */
package com.company.product.hypervisors.nutanix.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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

import java.util.List;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NutanixVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Stored as the volatile object's object type string and read back with valueOf, so constant
     * names must match the stored text exactly.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT,
        /**
         * Non plugin object (such as VM, or Snapshot) no need to serialize
         */
        GENERIC
    }

    @Autowired
    private JobService jobService;

    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private SnapshotService snapshotService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();

        String objectType = vo.getObjectType();

        // valueOf throws IllegalArgumentException for a type string that is not one of the two
        // names, before any removal starts.
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);

        switch (type) {
            case PLUGIN_OBJECT:
                NutanixVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(),
                        NutanixVolatileObjectInfo.class);

                Job job = request.getJob();
                String sourceItemVid = null;
                try {
                    // The vid is only looked up when a job is present; without one the listener
                    // gets a null vid and null hypervisor type.
                    if (job != null) {
                        sourceItemVid = resolveVmVid(vo, objectInfo);

                    }
                } catch (NutanixDiscoveryServiceException e) {
                    // A lookup failure is only reported, so removal still goes ahead with a null
                    // vid.
                    alerter.error(e);
                }

                NutanixVolatileObjectPluginEventListener listener = new NutanixVolatileObjectPluginEventListener(
                        EventConstants.SOURCE.VOLATILE_OBJECT,
                        integrationLocatorService,
                        alerter,
                        BasicAccountInfo.createSystem(),
                        job,
                        sourceItemVid,
                        objectInfo.getActivity());

                // The listener built above is passed along so the removal can emit events carrying
                // the job, vid and activity.
                removePluginObject(vo, objectInfo, listener);
                break;

            case GENERIC:
                // For example, object type GENERIC with type id NUTANIX_SNAPSHOT leads to
                // removeSnapshot.
                removeObject(vo);
                break;

            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Returns the vid of the parent VM, or null whenever the parent is not a VM, the discovery
     * item is not found, or the VM lookup does not give exactly one match.
     */
    private String resolveVmVid(VolatileObject vo, NutanixVolatileObjectInfo objectInfo) throws NutanixDiscoveryServiceException {
        String sourceItemVid = null;

        if (vo.getParentTypeId() != null && objectInfo != null) {
            // The parent type id is a type name that InventoryTypeService turns into TypeInfo to
            // test whether the parent is a VM.
            TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());

            if (InventoryTypeService.isVm(typeinfo)) {
                NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, objectInfo.getDiId());
                if (di != null) {
                    // VMs are searched within the stored discovery item using the parent id.
                    List<VirtualMachine> vmList = virtualMachineService.getByDiscoveryItem(di, vo.getParentId());
                    // Zero or several matches are ambiguous, so the vid stays null rather than
                    // picking one.
                    if (vmList.size() == 1) {
                        sourceItemVid = InventoryTypeService.toVid(vmList.get(0));
                    }
                }
            }
        }

        return sourceItemVid;
    }

    /**
     * A parent matches when it exposes a discovery item whose id equals the diId stored in the
     * object's JSON; null data or a parent without a discovery item gives false.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {

        NutanixVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(),
                NutanixVolatileObjectInfo.class);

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
     * The object type id names a NutanixConstants.TYPE, and only NUTANIX_VM and NUTANIX_SNAPSHOT
     * are handled.
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            NutanixConstants.TYPE type = NutanixConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case NUTANIX_VM:
                    removeVm(vo);
                    break;
                case NUTANIX_SNAPSHOT:
                    removeSnapshot(vo);
                    break;
                default:
                    throw new FeatureNotSupportedException(
                            "volatile object type is not supported: " + type.toString());
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void removeVm(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // Here the object id is the VM's numeric id; Long.valueOf throws NumberFormatException
            // for other text, and removeObject wraps that.
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getObjectId()));
            if (vm == null) {

                // A VM that no longer exists is only warned about, so removing it twice is
                // harmless.
                alerter.l7warn("nutanix.services.volatile.no.item", vo.getName());
                return;
            }
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));
            // The VM is destroyed only when no job blocks it; otherwise a warning reports how many
            // jobs are blocking, and the object is not removed.
            if (response.getBlockingJobs().isEmpty()) {
                nutanixDiscoveryService.destroyVirtualMachine(
                        new DestroyVirtualMachineRequest().setVirtualMachine(vm));
            } else {
                alerter.l7warn("nutanix.services.volatile.used", vo.getName(),
                        response.getBlockingJobs().size());
            }
        } catch (NutanixDiscoveryServiceException | JobServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void removeSnapshot(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // For snapshots, the parent id is the owning VM's id, and the object id is the
            // snapshot id, passed through as text.
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getParentId()));
            if (vm == null) {
                alerter.l7warn("nutanix.services.volatile.no.item", vo.getName());
                return;
            }
            // An API client is built for the VM before the snapshot service is called.
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);

            snapshotService.remove(vm, vo.getObjectId(), apiClient, null);
        } catch (Exception e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        // Assumes the plugin implements SupportsVolatileObjectProcessing; any other plugin causes
        // a ClassCastException.
        return (SupportsVolatileObjectProcessing) plugin;
    }

    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {

        // The info is cast to the Nutanix type to get the discovery item whose name, host, port
        // and credentials form the endpoint.
        NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class,
                ((NutanixVolatileObjectInfo) voInfo).getDiId());

        if (di == null) {
            // A missing discovery item yields no endpoint info.
            return null;
        }
        return new NutanixHypervisorHostInfo(di.getName(), di.getHost(), di.getPort(),
                di.getUsername(), di.getPassword());
    }
}
