/*
 * Routes tenant inventory work to the tenant discovery integration of the hypervisor that owns an
 * item. That integration is found through the integration locator, either by an item vid or by a
 * hypervisor type enum. The inventory refresh runs inline or as a queued task, and a queued task
 * reports its outcome through the request's success and failure callbacks. listTenantUsedDi
 * instead scans the stored local tenants and tests each tenant's inventory JSON with containsVid.
 * Every public method wraps any Throwable, such as a failed integration call or a JSON parse
 * error, in MultitenancyServiceException.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachinesTenantRequest;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the inventory copies of local tenants in step with the master tenant. The work is done by
 * the tenant discovery integration of the item's hypervisor.
 */
@Service
public class TenantInventoryDiscoverService {

    /**
     * Data access used to load the local tenants scanned by listTenantUsedDi.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    private Alerter alerter;

    /**
     * Refreshes the tenant's copy of the discovery item's inventory, in the background when the
     * request is asynchronous.
     */
    public void refreshTenantInventory(RefreshInventoryTenantsRequest request) throws MultitenancyServiceException {
        try {
            if (request.isAsync()) {
                // The lambda runs later on the executor, so its exceptions never reach the catch
                // below; they go to request.failure, and only the queueing itself can throw here.
                taskExecutorService.queue(Lang.get("services.mt.task.refresh.inventory.name"), BasicAccountInfo.create(), factory -> {
                    try {
                        doRefreshTenantInventory(request);
                        // success is signalled only after the refresh returned, and only on the
                        // asynchronous path; the inline branch reports by returning or throwing.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRefreshTenantInventory(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    private void doRefreshTenantInventory(RefreshInventoryTenantsRequest request) throws Exception {
        // The integration is chosen by the item's vid, and that same vid is passed on as the
        // master-side item to refresh for the given tenant.
        getIntegration(request.getDiscoverItemVid()).refreshInventory(new RefreshInventoryTenantRequest()
                .setDiscoverItemMasterVid(request.getDiscoverItemVid())
                .setTenantUuid(request.getTenantUuid()));
    }

    /**
     * Local tenants whose assigned inventory contains the discovery item.
     */
    public List<Tenant> listTenantUsedDi(DiscoveryItem di) throws MultitenancyServiceException {
        try {
            String vid = InventoryTypeService.toVid(di);
            List<Tenant> result = new ArrayList<>();
            // Only tenants stored with the local tenant type are scanned, so tenants of any other
            // type never appear in the result.
            for (Tenant tenant : gr.getMultipleByAttribute(Tenant.class, null, "type", Tenant.TYPE.LOCAL_TENANT)) {
                TenantInventoryReference reference = tenant.getTenantInventoryReference();
                // A tenant without an inventory reference is skipped; a malformed inventory JSON
                // throws and aborts the whole listing through the outer catch.
                if (reference != null && containsVid(reference.getJsonInventories(), vid)) {
                    result.add(tenant);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void removeDiReferenceOut(RemoveDiOutOfLocalTenantRequest request) throws MultitenancyServiceException {
        try {
            // The integration is picked by the request's hypervisor type, and the whole request is
            // handed over unchanged.
            getIntegration(request.getHvType()).removeDiReferenceOutOf(request);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void refreshVms(RefreshVirtualMachinesTenantRequest request) throws MultitenancyServiceException {
        try {
            // Only the master vids of the machines and the tenant UUID are passed on, not the
            // request itself.
            getIntegration(request.getHvType()).refreshVms(request.getMasterVidVms(), request.getTenantUuid());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * The copy is the hypervisor's own machine type, which the caller takes it as.
     */
    @SuppressWarnings("unchecked")
    public <T extends VirtualMachine> T createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws MultitenancyServiceException {
        try {
            // Under erasure this cast only checks against VirtualMachine, so a caller expecting a
            // narrower type gets a ClassCastException at its own assignment, outside this try and
            // not wrapped.
            return (T) getIntegration(request.getHvType()).createVirtualMachineFromLocalToMaster(request);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void updateAssignedVid(UpdateAssignedVidRequest request) throws MultitenancyServiceException {
        try {
            getIntegration(request.getHvType()).updateAssignedVid(request);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    private HypervisorTenantDiscoveryIntegration getIntegration(Enum<?> hvType) {
        // Looked up afresh on every call from the locator's current set of integrations, keyed by
        // the hypervisor type.
        return integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(hvType);
    }

    private HypervisorTenantDiscoveryIntegration getIntegration(String vid) {
        // Same lookup, but the integration is resolved from the vid of an item it manages.
        return integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class).getByVid(vid);
    }

    /**
     * Whether the JSON node tree names the vid, as a leaf or as a container.
     */
    static boolean containsVid(String json, String vid) {
        // A missing or empty inventory string means no inventory is assigned, so nothing matches
        // and no parsing is attempted.
        if (json == null || json.isEmpty()) {
            return false;
        }
        Map tree = SerializationUtils.getSharedGsonInstance().fromJson(json, Map.class);
        // Gson yields null for the JSON literal null, which is treated like no inventory.
        if (tree == null) {
            return false;
        }
        List<String> leaves = new ArrayList<>();
        List<String> containers = new ArrayList<>();
        // Fills both lists from the single root tree; they stay separate, and the check below
        // accepts either kind of node.
        NodeUtils.extractVidsInUsed(leaves, containers, Collections.singletonList(tree));
        // For example, a vid that appears only as a container of other nodes still makes this
        // true.
        return leaves.contains(vid) || containers.contains(vid);
    }
}
