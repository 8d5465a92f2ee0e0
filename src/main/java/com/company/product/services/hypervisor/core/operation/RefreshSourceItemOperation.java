/*
 * Refreshes source items through the hypervisor integration chosen from the first item. Outside
 * multitenancy mode, all items go straight to that integration. In multitenancy mode, items
 * assigned from the master tenant are refreshed as the master system through their master-side
 * copies, and the tenant inventory is then told to refresh them. The remaining local items are
 * refreshed directly afterwards.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachinesTenantRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class RefreshSourceItemOperation extends AbstractDiscoveryOperation {

    public void refresh(RefreshSourceItemsRequest request) throws HypervisorDiscoveryServiceException {
        // A null or empty item collection ends the call without choosing an integration.
        if(CollectionUtils.isNullOrEmpty(request.getSourceItems())) {
            return;
        }

        Collection<SourceItem> sourceItems = request.getSourceItems();
        SourceItem sample = sourceItems.iterator().next();

        // The integration comes from the first item only and is used for every item in the
        // collection.
        HypervisorDiscoveryIntegration integration = getIntegration(sample);
        if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
            refreshForMultitenant(sourceItems, request.getStopListener(), integration);
        } else {
            integration.refresh(sourceItems, request.getStopListener());
        }
    }

    private void refreshForMultitenant(Collection<SourceItem> sourceItems,
                                       StopListener stopListener, HypervisorDiscoveryIntegration integration) throws HypervisorDiscoveryServiceException {
        // Splits out the items that MultiTenantUtils reports as assigned virtual machines.
        List<SourceItem> assignedVms = sourceItems.stream()
                .filter(MultiTenantUtils::isAssignedVirtualMachine)
                .collect(Collectors.toList());

        if(CollectionUtils.isNotNullAndNotEmpty(assignedVms)) {
            refreshAssignedItems(stopListener, integration, assignedVms);
        }

        // Local items are those not in the assigned list, matched with contains, which uses
        // equals.
        List<SourceItem> localVms = sourceItems.stream()
                .filter(v -> !assignedVms.contains(v))
                .collect(Collectors.toList());
        if(CollectionUtils.isNotNullAndNotEmpty(localVms)) {
            integration.refresh(localVms, stopListener);
        }
    }

    /**
     * Refreshes items assigned from the master tenant on the master side. Failures are logged and
     * not propagated, so the local refresh in the caller still runs.
     */
    private void refreshAssignedItems(StopListener stopListener, HypervisorDiscoveryIntegration integration, Collection<SourceItem> sourceItems) {
        try {
            SourceItem sample = sourceItems.iterator().next();
            // Type info and entity class come from the first item, so every item here is treated
            // as that type.
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(sample);
            Class clazz = InventoryTypeService.getTypeInfoFromVid(InventoryTypeService.toVid(sample)).getClazz();
            // The tenant identifier is read here, in the calling context, before the closure runs
            // as the master system. The request below then carries this tenant's identifier.
            String tenantUuid = MultitenancyInfoService.getTenantIdentifier();

            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Turns each item's master tenant vid into an id so the master-side entities
                    // can be loaded.
                    Long[] idList = sourceItems.stream()
                            .map(vm -> InventoryTypeService.getIdFromVid(((CanAssignToTenant) vm).getMasterTenantVid()))
                            .toArray(Long[]::new);

                    // The loaded master-side entities, not the tenant items, are passed to the
                    // integration for refresh.
                    List<SourceItem> list = gr.get(clazz, idList);
                    integration.refresh(list, stopListener);

                    // The master vids of the refreshed entities tell the tenant inventory which
                    // machines to refresh for this tenant and hypervisor type.
                    List<String> masterVidVms = list.stream()
                            .map(InventoryTypeService::toVid)
                            .collect(Collectors.toList());
                    tenantInventoryDiscoverService.refreshVms(new RefreshVirtualMachinesTenantRequest()
                            .setMasterVidVms(masterVidVms)
                            .setTenantUuid(tenantUuid)
                            .setHvType(typeInfo.getHvType())
                    );

                    // The closure returns no value; only its side effects are used.
                    return null;
                }
            }.runAsMasterSystem();

        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
