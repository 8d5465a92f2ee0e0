/*
 * Removes vCloud volatile objects and matches them to their parents. remove dispatches on the
 * serialized object type. Plugin objects are parsed from JSON into VcloudVolatileObjectInfo, given
 * a listener carrying the job, a resolved VM vid and the activity, and handed to
 * removePluginObject. Generic objects are dispatched by vCloud type to VM, vApp or snapshot
 * removal through the discovery and VM services. VMs and vApps are destroyed only when no job
 * blocks them. getService and constructEndpointInfo supply the plugin service and the endpoint for
 * a volatile object.
 */
package com.company.product.hypervisors.vcloud.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.discovery.core.call.DestroySourceItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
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
public class VcloudVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;
    @Autowired
    private JobService jobService;
    @Autowired
    private VcloudPluginDtoHelperService vcloudPluginDtoHelperService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * The constant name is stored as the volatile object's object type and read back with valueOf
     * in remove.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT, GENERIC
    }
    
    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        String objectType = vo.getObjectType();
        // The object type must match a constant name exactly. Enum.valueOf throws
        // IllegalArgumentException for any other name and NullPointerException for null.
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);
        
        switch (type) {
        case PLUGIN_OBJECT:
        	// Null or empty data leaves objectInfo null; removal still proceeds, with a null vid
        	// and a null activity in the listener.
        	VcloudVolatileObjectInfo objectInfo = StringUtils.isEmpty(vo.getData()) ? null : gson.fromJson(vo.getData(), VcloudVolatileObjectInfo.class);
        	
        	//we need sourceItemVid for alerts
        	Job job = request.getJob();
        	String sourceItemVid = null;
        	try {
        	    // The VM vid is resolved only when both a job and parsed info exist; otherwise it
        	    // stays null.
        	    if (job != null && objectInfo != null) {
        	        sourceItemVid = resolveVmVid(vo, objectInfo);
        	    }
        	} catch (VirtualMachineServiceException e) {
        		// A failed VM lookup is only alerted, so the plugin object is still removed, just
        		// without a vid for alerts.
        		alerter.error(e);
        	}
        	
        	VcloudVolatileObjectPluginEventListener listener = new VcloudVolatileObjectPluginEventListener(
        	        EventConstants.SOURCE.VOLATILE_OBJECT,
        	        integrationLocatorService,
        	        alerter,
        	        BasicAccountInfo.createSystem(),
        	        job,
        	        sourceItemVid,
        	        (objectInfo == null) ? null : objectInfo.getActivity());
        	
        	removePluginObject(vo, objectInfo, listener);
        	break;
        case GENERIC:
            removeObject(vo);
            break;
        default:
            throw new FeatureNotSupportedException();
        	
        }
    }
    
    /**
     * Resolves a vid only when the parent type name is a VM type. It loads the discovery item by
     * diId, then looks up VMs under that item with the parent id. Exactly one match gives its vid;
     * zero or several leave null, so an ambiguous match never picks a VM.
     */
    private String resolveVmVid(VolatileObject vo, VcloudVolatileObjectInfo objectInfo) throws VirtualMachineServiceException {
        String sourceItemVid = null;
        if (vo.getParentTypeId() != null && objectInfo != null) {
            TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
            if (InventoryTypeService.isVm(typeinfo)) {
                VcloudDiscoveryItem di = gr.get(VcloudDiscoveryItem.class, objectInfo.getDiId());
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

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // Parents match by discovery item id. The result is false when there is no data, when the
        // parent is not DiscoveryItemAware, or when the parent has no discovery item.
        VcloudVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), VcloudVolatileObjectInfo.class);
        boolean isParent = false;
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            
            if (discoveryItem != null) {
                // Compares the parent's discovery item id with the stored diId through equals. A
                // null stored diId gives false, as long as the item id itself is non-null.
                isParent = discoveryItem.getId().equals(info.getDiId());
            }
        }
        
        return isParent;
    }
    
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // The object type id must name a VcloudConstants.TYPE constant. The catch-all below
            // wraps any failure, including a bad name, an unsupported type or an unchecked error
            // from the remove methods, in VolatileObjectServiceException.
            VcloudConstants.TYPE type = VcloudConstants.TYPE.valueOf(vo.getObjectTypeId());
    
            switch (type) {
            case VCLOUD_VM:
                removeVm(vo);
                break;
            case VCLOUD_VAPP:
                removeVapp(vo);
                break;
            case VCLOUD_SNAPSHOT:
                removeSnapshot(vo);
                break;
            default:
                throw new FeatureNotSupportedException("Volatile object type is not supported: " + type.toString());
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }
    
    private void removeVm(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // The object id is parsed as a database Long. A non-numeric id throws
            // NumberFormatException, which is not caught here but is wrapped by removeObject.
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getObjectId()));
            
            // A VM that no longer exists is treated as already removed: the method warns and
            // returns without an exception.
            if (vm == null) {
                alerter.l7warn("vcloud.services.volatile.no.item", vo.getName());
                return;
            }
            
            //make sure that the object is not used by any other job
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));
            // The VM is destroyed only when no job blocks it. Otherwise it is kept, with a warning
            // giving the number of blocking jobs, and no exception is thrown, so the caller cannot
            // tell this from a completed removal.
            if (response.getBlockingJobs().isEmpty()) {
                vcloudDiscoveryService.destroySourceItem(new DestroySourceItemRequest().setSourceItem(vm));
            } else {
                alerter.l7warn("vcloud.services.volatile.used",  vo.getName(), response.getBlockingJobs().size());
            }
        } catch (VcloudDiscoveryServiceException | JobServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }
    
    private void removeVapp(VolatileObject vo) throws VolatileObjectServiceException {
    	try {
            // Same flow as removeVm, but the object id is loaded as a vApp.
            Vapp vapp = gr.get(Vapp.class, Long.valueOf(vo.getObjectId()));
            
            if (vapp == null) {
                alerter.l7warn("vcloud.services.volatile.no.item", vo.getName());
                return;
            }

        	//make sure that the object is not used by any other job
        	GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vapp, Job.FILTER_TYPE.ALL));
        	if (response.getBlockingJobs().isEmpty()) {
        		vcloudDiscoveryService.destroySourceItem(new DestroySourceItemRequest().setSourceItem(vapp));
        	} else {
        		alerter.l7warn("vcloud.services.volatile.used",  vo.getName(), response.getBlockingJobs().size());
        	}
        } catch (VcloudDiscoveryServiceException | JobServiceException e) {
        	throw new VolatileObjectServiceException(e);
        }
    }
    
    private void removeSnapshot(VolatileObject vo) throws VolatileObjectServiceException {
        try {
        
            // For snapshots, the parent id is the VM's database id, while the object id is the
            // snapshot's own identifier, passed as a string.
            VirtualMachine vm = gr.get(VirtualMachine.class, Long.valueOf(vo.getParentId()));
            
            if (vm == null) {
                alerter.l7warn("vcloud.services.volatile.no.item", vo.getName());
                return;
            }
            
            // Only VirtualMachineServiceException is wrapped here; a bad parent id surfaces as
            // NumberFormatException and is wrapped by removeObject.
            virtualMachineService.removeSnapshot(vm, vo.getObjectId());
        } catch (VirtualMachineServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

	@Override
	protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
		// The plugin must be a VcloudPlugin, or the cast throws ClassCastException. Its ESX
		// management service serves as the volatile-object processing service.
		return ((VcloudPlugin) plugin).getEsxManagementService();
	}

	@Override
	protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
		// voInfo must be a VcloudVolatileObjectInfo. If no discovery item exists for its diId, the
		// result is null instead of a plugin DTO.
		VcloudDiscoveryItem di = gr.get(VcloudDiscoveryItem.class, ((VcloudVolatileObjectInfo) voInfo).getDiId());
		return di == null ? null : vcloudPluginDtoHelperService.toPluginType(di);
	}
	
}
