/*
 * Exposes discovery-item checks, removal and refresh as secured remote API calls. Every public
 * method except refreshAll first resolves the caller's vid through getDi, which checks the type,
 * loads the item and rejects items flagged against modification. The resolved item is then handed
 * to HypervisorDiscoveryService, with TenantInventoryDiscoverService used for tenant checks and
 * tenant cleanup when multitenancy is active. Any Throwable raised along the way is rethrown
 * wrapped in HypervisorDiscoveryException, so callers only ever see that one exception type.
 */
package com.company.product.services.hypervisor.facade;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.hypervisor.HypervisorDiscovery;
import com.company.product.api.services.hypervisor.HypervisorDiscoveryException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.ValidationUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring service and as the remoting implementation of HypervisorDiscovery, so the
 * annotations on each method control tenant access and required permission.
 */
@Service
@RemotingApiAction(value = HypervisorDiscovery.class)
public class HypervisorDiscoveryFacade implements HypervisorDiscovery {
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;
    /**
     * Resolver passed to InventoryUtils.get when getDi loads an item by vid.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private DtoHelperService dtoHelperService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_MANAGE_DI")
    public OperationCheckResponseDto canRemove(String vid) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            OperationCheckResponse response = hypervisorDiscoveryService.canRemove(di);
            // Turns the service's blocking items and owning job into the DTO the client receives.
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Override
    @Secured("PERMISSION_MANAGE_DI")
    public OperationCheckResponseDto canEdit(String vid) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            // Assigned tenants are listed only when all four checks hold: an item was found,
            // multitenancy mode is on, the caller is the master tenant, and the item's class
            // supports assignment.
            if (di != null && MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()
                    && MultiTenantUtils.isDiscoveryItemSupportAssign(di.getClass())) {
                List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedDi(di);
                return dtoHelperService.create(tenants, null);
            } else {
                // In every other case an empty list is returned, so the edit is never blocked.
                return dtoHelperService.create(Collections.emptyList(), null);
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_MANAGE_DI")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canRemoveDependentTransporters(String vid) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            OperationCheckResponse response = hypervisorDiscoveryService.canRemoveDependentTransporters(di);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_MANAGE_DI")
    public void remove(String vid, HypervisorDiscovery.TRANSPORTER_REMOVE_ACTION transporterRemoveAction) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            // A non-null master vid marks an item that is linked to the master tenant.
            String masterVid = MultiTenantUtils.getMasterVid(di);
            // The assigned transporters are read before removal runs, so the list reflects the
            // state before removal. Items with no master vid get an empty list instead of a
            // lookup.
            ListTransporterHostResponse assignedTransporters = masterVid != null ?
                    hypervisorDiscoveryService.getAssignedTransporters(di) :
                    new ListTransporterHostResponse(Collections.emptyList());

            // The action enum maps to two flags. KEEP gives (false, false), REMOVE_ALL gives
            // (true, true), and any other action gives (true, false).
            hypervisorDiscoveryService.remove(new RemoveDiscoveryItemRequest(di,
                    transporterRemoveAction != HypervisorDiscovery.TRANSPORTER_REMOVE_ACTION.KEEP,
                    transporterRemoveAction == HypervisorDiscovery.TRANSPORTER_REMOVE_ACTION.REMOVE_ALL));

            // The reference on the master side is cleaned up only for linked items in multitenancy
            // mode. The request uses the master vid, the transporters captured earlier, this
            // tenant's identifier and the hypervisor type taken from the master vid.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && masterVid != null) {
                tenantInventoryDiscoverService.removeDiReferenceOut(new RemoveDiOutOfLocalTenantRequest(
                        masterVid,
                        assignedTransporters.getAssignedTransporterVids(),
                        MultitenancyInfoService.getTenantIdentifier(),
                        InventoryTypeService.getTypeInfoFromVid(masterVid).getHvType()));
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_VIEW_DI")
    public void refresh(String vid) throws HypervisorDiscoveryException {
        try {
            DiscoveryItem di = getDi(vid, true);
            // Assigned items cannot be refreshed from here. The error message names the item's
            // vid, the current tenant and the master vid.
            if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                throw new HypervisorDiscoveryException(
                        Lang.get("services.mt.refresh.assigned.item.error", InventoryTypeService.toVid(di),
                                MultitenancyInfoService.getTenantIdentifier(), MultiTenantUtils.getMasterVid(di)));
            }
            // The chained setters return a broader type, so the result is cast back to
            // RefreshRequest. The refresh runs asynchronously and is skipped instead of waiting
            // when the item's lock cannot be taken.
            RefreshRequest request = (RefreshRequest) new RefreshRequest()
                    .setDiscoveryItem(di)
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            hypervisorDiscoveryService.refresh(request);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured("PERMISSION_VIEW_DI")
    public void refreshAll() throws HypervisorDiscoveryException {
        try {
            // Uses the same async and skip-on-lock-fail settings as a single refresh, but no item
            // is resolved and so there is no prevent-modification check.
            RefreshAllRequest request = (RefreshAllRequest) new RefreshAllRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            hypervisorDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryException(t);
        }
    }

    /**
     * Resolves a vid to a loaded DiscoveryItem. It fails when the vid is not a discovery-item
     * type, when nothing is found (message key common.no.item), or when the flag is set and the
     * item forbids modification. Every caller here passes true, so flagged items are rejected for
     * the read-only checks and for refresh too.
     */
    private DiscoveryItem getDi(String vid, boolean checkPreventModification) throws HypervisorDiscoveryException {
        try {
            // The type is checked from the vid before any load, so vids of the wrong type never
            // reach the resolver.
            if (!InventoryTypeService.isDiscoveryItem(vid)) {
                throw new HypervisorDiscoveryException(Lang.get("common.error.invalid.type"));
            }
            DiscoveryItem di = (DiscoveryItem) InventoryUtils.get(gr, vid);
            ValidationUtils.assertNotNull(di, "common.no.item");
            if (checkPreventModification && di.getPreventModification()) {
                throw new HypervisorDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new HypervisorDiscoveryException(e);
        }
    }
}
