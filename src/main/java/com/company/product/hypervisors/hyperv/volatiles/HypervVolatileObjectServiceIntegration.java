/*
 * Removes Hyper-V volatile objects left by jobs, dispatching on the object type stored with each
 * record. Plugin objects are deserialized from their JSON data and handed to the inherited
 * removePluginObject with an event listener bound to the Hyper-V event integration. Generic
 * objects are VMs or checkpoints, found in the inventory through gr and removed through
 * VirtualMachineService. isParentOf ties objects to a discovery item by the id stored in their
 * JSON, and constructEndpointInfo turns that JSON into Hyper-V host connection details for the
 * plugin path.
 */
package com.company.product.hypervisors.hyperv.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectEventParameters;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes what Hyper-V jobs leave behind: objects the plugin created (removed through the plugin) and machines or
 * checkpoints the director created itself.
 */
@Service
public class HypervVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Names stored in VolatileObject.getObjectType.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        /**
         * Its data is the JSON of a HypervVolatileObjectInfo, and removal goes through the plugin.
         */
        PLUGIN_OBJECT,
        /**
         * Non plugin object (such as VM, or Snapshot) no need to serialize
         */
        GENERIC
    }

    @Autowired
    private JobService jobService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown type name and
     * NullPointerException for a null one, before any removal starts.
     */
    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        switch (SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType())) {
            case PLUGIN_OBJECT:
                HypervVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), HypervVolatileObjectInfo.class);
                Job job = request.getJob();
                // Each call builds a new listener around the integration registered for HYPERV,
                // running as the system account and reporting events with the VOLATILE_OBJECT
                // source.
                AbstractPluginEventListener listener = new AbstractPluginEventListener(EventConstants.SOURCE.VOLATILE_OBJECT,
                        integrationLocatorService.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.HYPERV), alerter,
                        BasicAccountInfo.createSystem()) {
                    @Override
                    protected EventParameters getEventParameters() {
                        // A request without a job yields event parameters with a null job and null
                        // hypervisor type. The activity always comes from the stored info.
                        return new VolatileObjectEventParameters(job, job == null ? null : job.getHvType(), null, objectInfo.getActivity());
                    }
                };
                removePluginObject(vo, objectInfo, listener);
                break;
            case GENERIC:
                removeObject(vo);
                break;
            // Both constants are handled above, so this branch is reached only if the enum gains a
            // constant with no case.
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Returns true only when the object has data, the parent exposes a discovery item and that
     * item's id equals the stored diId. Long.equals compares values, so 42 matches 42 even across
     * different Long instances.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        HypervVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), HypervVolatileObjectInfo.class);
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            return discoveryItem != null && discoveryItem.getId().equals(info.getDiId());
        }
        return false;
    }

    /**
     * Generic objects are dispatched on getObjectTypeId read as a HypervConstants.TYPE name.
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // getObjectTypeId must hold an exact HypervConstants.TYPE name. Any other value
            // throws, and the catch below wraps that throw.
            HypervConstants.TYPE type = HypervConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case HYPERV_VM: {
                    // objectId is parsed as the VM's numeric inventory id. A non-numeric value
                    // throws NumberFormatException, which the catch wraps.
                    VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getObjectId()));
                    // A VM already gone from the inventory only raises a warning, and the method
                    // returns normally.
                    if (vm == null) {
                        alerter.l7warn("hyperv.services.volatile.no.item", vo.getName());
                        return;
                    }
                    // The VM is destroyed only when no job blocks it. It is first destroyed on the
                    // hypervisor and then removed from the inventory.
                    GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));
                    if (response.getBlockingJobs().isEmpty()) {
                        virtualMachineService.destroyVm(vm);
                        virtualMachineService.remove(vm, false);
                    } else {
                        // With blocking jobs the VM is kept and the warning reports how many jobs
                        // block it, for example 2.
                        alerter.l7warn("hyperv.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
                    }
                    break;
                }
                case HYPERV_SNAPSHOT: {
                    // For a checkpoint, parentId holds the owning VM's id and objectId holds the
                    // checkpoint id, which is passed on as a string.
                    VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getParentId()));
                    if (vm == null) {
                        alerter.l7warn("hyperv.services.volatile.no.item", vo.getName());
                        return;
                    }
                    virtualMachineService.removeSnapshot(vm, vo.getObjectId());
                    break;
                }
                default:
                    throw new FeatureNotSupportedException("volatile object type is not supported: " + type);
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        // The plugin must implement SupportsVolatileObjectProcessing. Otherwise the cast throws
        // ClassCastException.
        return (SupportsVolatileObjectProcessing) plugin;
    }

    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        // The info is expected to be the HypervVolatileObjectInfo that remove deserialized.
        HypervVolatileObjectInfo info = (HypervVolatileObjectInfo) voInfo;
        HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, info.getDiId());
        HypervHost host = info.getHostId() == null ? null : gr.get(HypervHost.class, info.getHostId());
        // A missing discovery item or host yields null rather than partial connection details.
        if (di == null || host == null) {
            return null;
        }
        // The host's name or IP fills both address arguments, while the port and credentials come
        // from the discovery item.
        return new HypervHypervisorHostInfo(host.getHostNameOrIp(), host.getHostNameOrIp(), di.getPort(), di.getUsername(), di.getPassword(), null);
    }
}
