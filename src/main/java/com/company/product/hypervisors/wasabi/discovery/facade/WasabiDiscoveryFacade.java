/*
 * Spring service that serves the WasabiDiscovery remote API: it lists, reads, creates, updates,
 * checks, rolls back and refreshes Wasabi discovery items. getDiscoveryItem, update, canEdit and
 * rollback load their item through getDi, which checks the inventory type and, for changing calls,
 * the prevent-modification flag. Request DTOs become service requests for WasabiDiscoveryService.
 * Creation, and updates that leave changes, then start an asynchronous refresh through
 * refreshAfterChange. Reads go through toDto, which reloads each item and converts it with the
 * Wasabi inventory collector. Public methods wrap the failures they catch in
 * WasabiDiscoveryException.
 */
package com.company.product.hypervisors.wasabi.discovery.facade;

import com.company.product.api.hypervisors.wasabi.discovery.WasabiDiscovery;
import com.company.product.api.hypervisors.wasabi.discovery.WasabiDiscoveryException;
import com.company.product.api.hypervisors.wasabi.discovery.dto.CreateWasabiDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.GetWasabiDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.UpdateWasabiDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.WasabiDiscoveryItemDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.hypervisor.HypervisorDiscoveryException;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.WasabiDiscoveryService;
import com.company.product.hypervisors.wasabi.discovery.core.call.CreateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.UpdateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiDiscoveryItemService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiRegionService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(WasabiDiscovery.class)
public class WasabiDiscoveryFacade implements WasabiDiscovery {

    @Autowired
    private WasabiDiscoveryService wasabiDiscoveryService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private WasabiDiscoveryItemService wasabiDiscoveryItemService;
    @Autowired
    private WasabiRegionService wasabiRegionService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_AWS_DI"})
    public GetWasabiDiscoveryItemStatesResponseDto getDiscoveryItems() throws WasabiDiscoveryException {
        // Any single failure in toDto aborts the whole listing.
        try {
            // Only the size of this list is used, to presize dtoList; the DTOs themselves come
            // from the iteration below.
            List<WasabiDiscoveryItem> items = gr.getAll(WasabiDiscoveryItem.class);
            List<WasabiDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            gr.iterateAll(WasabiDiscoveryItem.class, item -> {
                try {
                    dtoList.add(toDto(item));
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so a toDto failure is wrapped in
                    // RuntimeException here. The outer catch then wraps it again in
                    // WasabiDiscoveryException.
                    throw new RuntimeException(e);
                }
            });
            return new GetWasabiDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_AWS_DI"})
    public WasabiDiscoveryItemDto getDiscoveryItem(Long id) throws WasabiDiscoveryException {
        try {
            WasabiDiscoveryItem di = getDi(id, false);
            return toDto(di);
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_AWS_DI"})
    public void updateLastViewed(Long id) throws WasabiDiscoveryException {
        try {
            wasabiDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new WasabiDiscoveryException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_AWS_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_WASABI, value = true)
    public Long create(CreateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException {
        try {
            CreateWasabiDiscoveryItemRequest serviceRequest = new CreateWasabiDiscoveryItemRequest()
                    .setName(request.getName())
                    .setType(DtoHelperService.convertTo(WasabiDiscoveryItem.TYPE.class, request.getType()))
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey());
            WasabiDiscoveryItem di = wasabiDiscoveryService.create(serviceRequest);
            // The refresh runs after the item is created. If starting it throws, the caller gets
            // WasabiDiscoveryException even though the service create call has already returned.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_AWS_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_WASABI, value = true)

    public void update(UpdateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException {
        try {
            WasabiDiscoveryItem di = getDi(request.getVid(), true);
            // When the client sends back this placeholder, the secret is set to null before the
            // service request is built.
            if ("$FAKE_PASSWORD$".equals(request.getSecretAccessKey()))
                request.setSecretAccessKey(null);
            UpdateWasabiDiscoveryItemRequest serviceRequest = (UpdateWasabiDiscoveryItemRequest) new UpdateWasabiDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey());
            // The type is passed on only while the item's creation is still pending; for other
            // items the request's type is not used.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                serviceRequest.setType(DtoHelperService.convertTo(WasabiDiscoveryItem.TYPE.class, request.getType()));
            }
            di = wasabiDiscoveryService.update(serviceRequest);
            // The refresh starts only when the updated item reports pending changes, so an update
            // with nothing changed triggers no refresh.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_AWS_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_WASABI, value = true)
    public List<OperationCheckResponseDto> canEdit(UpdateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException {
        List<OperationCheckResponseDto> responseDtos = new ArrayList<>();
        try {
            List<String> newRegions = request.getRegions();
            // A null or empty region list returns an empty result before the item is loaded, so no
            // removal check runs.
            if (CollectionUtils.isNullOrEmpty(newRegions)) {
                return responseDtos;
            }

            WasabiDiscoveryItem di = getDi(request.getVid(), true);
            try {
                List<WasabiRegion> removingRegions = new ArrayList<>();
                List<WasabiRegion> currentRegions = wasabiRegionService.get(di);
                for (WasabiRegion region : currentRegions) {
                    if (!newRegions.contains(region.getUuid())) {
                        removingRegions.add(region);
                    }
                }

                if (CollectionUtils.isNullOrEmpty(removingRegions)) {
                    return responseDtos;
                }

                for (WasabiRegion region : removingRegions) {
                    OperationCheckResponse response = wasabiDiscoveryService.canRemove(region);
                    if (!response.isCanProceed()) {
                        responseDtos.add(dtoHelperService.create(
                                response.getCheckedItem(),
                                response.getBlockingItems(),
                                response.getOwningJob()
                        ));
                    }
                }

                return responseDtos;
            } catch (Throwable t) {
                // Failures after the item is loaded are wrapped in HypervisorDiscoveryException,
                // and the outer catch then wraps that in WasabiDiscoveryException, so callers see
                // it as a nested cause.
                throw new HypervisorDiscoveryException(t);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_AWS_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_WASABI, value = true)
    public void rollback(String vid) throws WasabiDiscoveryException {
        try {
            // Loaded with the prevent-modification check, so a protected item cannot be rolled
            // back.
            WasabiDiscoveryItem di = getDi(vid, true);
            wasabiDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_AWS_DI"})
    public void refreshAll() throws WasabiDiscoveryException {
        try {
            // Asks the service to refresh every item asynchronously, with the skip-on-lock-failure
            // flag set.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            wasabiDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }


    /**
     * Turns the numeric id into a vid of the discovery item type and hands it to the string
     * overload.
     */
    private WasabiDiscoveryItem getDi(Long id, boolean checkPreventModification) throws WasabiDiscoveryException {
        return getDi(InventoryTypeService.toVid(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private WasabiDiscoveryItem getDi(String vid, boolean checkPreventModification) throws WasabiDiscoveryException {
        try {
            // The type is checked before the lookup, so a vid of another inventory type fails with
            // the invalid-type message.
            if (!InventoryUtils.is(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, vid)) {
                throw new WasabiDiscoveryException(Lang.get("common.error.invalid.type"));
            }
            WasabiDiscoveryItem di = InventoryUtils.getExisting(gr, vid);
            // Checked only when the caller asks for it, which the changing operations do and the
            // reads do not.
            if (checkPreventModification && di.getPreventModification()) {
                throw new WasabiDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new WasabiDiscoveryException(e);
        }
    }

    private void refreshAfterChange(WasabiDiscoveryItem di) throws WasabiDiscoveryServiceException {
        // Asynchronous, with ALERT as the preferred error target.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        wasabiDiscoveryService.refresh(request);
    }

    private WasabiDiscoveryItemDto toDto(WasabiDiscoveryItem di) throws WasabiDiscoveryServiceException {
        try {
            // Reloads the item through getDi, without the prevent-modification check.
            WasabiDiscoveryItem vmDI = getDi(di.getId(), false);
            // The collector result is cast to WasabiDiscoveryItemDto, and any failure is rethrown
            // as WasabiDiscoveryServiceException.
            return (WasabiDiscoveryItemDto) getWasabiInvetoryCollector().convertToDIDto(vmDI);
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    private InventoryCollector getWasabiInvetoryCollector() {
        // Looks up the collector on each call, picking the one keyed by the WASABI hypervisor type
        // among all InventoryCollector integrations.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.WASABI);
}

}
