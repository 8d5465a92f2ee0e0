/*
 * Serves the remoting API for S3-compatible discovery items. Annotations on each public method set
 * the permission, license and remoting rules, and every failure is rethrown as
 * S3CompatibleDiscoveryException. Reads load items through the resolver, and create, update,
 * rollback and refresh go to the discovery service. After a create, or an update that changed
 * something, the facade asks for an asynchronous refresh. Items become DTOs through the
 * S3-compatible InventoryCollector, found through the integration locator. canEdit lets a caller
 * see, before saving, which regions an endpoint change would block.
 */
package com.company.product.hypervisors.s3compatible.discovery.facade;

import com.company.product.api.hypervisors.s3compatible.discovery.S3CompatibleDiscovery;
import com.company.product.api.hypervisors.s3compatible.discovery.S3CompatibleDiscoveryException;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.CreateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.S3CompatibleDiscoveryItemDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.UpdateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.S3CompatibleDiscoveryService;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleRegionService;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(S3CompatibleDiscovery.class)
public class S3CompatibleDiscoveryFacade implements S3CompatibleDiscovery {

    /**
     * Used both to iterate every discovery item and to load a single item by its vid.
     */
    private final GenericResolver gr;
    private final S3CompatibleDiscoveryService s3CompatibleDiscoveryService;
    private final S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;
    private final S3CompatibleRegionService s3CompatibleRegionService;
    private final IntegrationLocatorService integrationLocatorService;
    private final DtoHelperService dtoHelperService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    public DiscoveryItemStatesResponseDto getDiscoveryItems() throws S3CompatibleDiscoveryException {
        try {
            List<S3CompatibleDiscoveryItemDto> dtoList = new ArrayList<>();

            // The callback cannot throw checked exceptions, so a failure from toDto is wrapped in
            // a RuntimeException. The outer catch then rewraps it, and one bad item fails the
            // whole listing.
            gr.iterateAll(S3CompatibleDiscoveryItem.class, item -> {
                try {
                    dtoList.add(toDto(item));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            return new DiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    public S3CompatibleDiscoveryItemDto getDiscoveryItem(Long id) throws S3CompatibleDiscoveryException {
        try {
            // Reading skips the prevent-modification check, so protected items stay viewable.
            S3CompatibleDiscoveryItem di = getDi(id, false);

            return toDto(di);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    public void updateLastViewed(Long id) throws S3CompatibleDiscoveryException {
        try {
            // The raw id goes straight to the item service, without the type check that getDi
            // performs.
            s3CompatibleDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new S3CompatibleDiscoveryException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public Long create(CreateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException {
        try {
            // Each field is copied by hand, so a new DTO field has no effect until it is mapped
            // here.
            CreateDiscoveryItemRequest serviceRequest = new CreateDiscoveryItemRequest()
                    .setName(request.getName())
                    .setEndpoint(request.getEndpoint())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setPinnedKey(request.getPinnedKey())
                    .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically());

            S3CompatibleDiscoveryItem di = s3CompatibleDiscoveryService.create(serviceRequest);

            // The refresh is queued asynchronously with ALERT as the preferred error target, and
            // the new id is returned at once.
            refreshAfterChange(di);

            return di.getId();
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public void update(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException {
        try {
            // Loading with the check enabled rejects protected items before anything is changed.
            S3CompatibleDiscoveryItem di = getDi(request.getVid(), true);
            // When the request carries this marker string as its secret, the stored secret and the
            // stored pinned key without IP are kept.
            if ("$FAKE_PASSWORD$".equals(request.getSecretAccessKey())) {
                request.setSecretAccessKey(di.getSecretAccessKey());
                request.setPinnedKey(di.getPinnedKeyWithoutIp());
            }
            // The item being edited is passed in so the service updates it rather than creating a
            // new one. A null auto-accept flag keeps the stored setting.
            CreateDiscoveryItemRequest serviceRequest = new CreateDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setEndpoint(request.getEndpoint())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setPinnedKey(request.getPinnedKey())
                    .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically() == null
                            ? di.getIsAcceptNewCertificateAutomatically()
                            : request.getIsAcceptNewCertificateAutomatically());

            di = s3CompatibleDiscoveryService.update(serviceRequest);

            // Unchanged items are not refreshed, which avoids needless discovery runs.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @SuppressWarnings("java:S3776")
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public List<OperationCheckResponseDto> canEdit(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException {
        List<OperationCheckResponseDto> responseDtos = new ArrayList<>();

        try {
            // A request without a vid has no stored item to compare with, so there is nothing to
            // check.
            if (StringUtils.isEmpty(request.getVid())) {
                return responseDtos;
            }

            // The endpoint must pass the protocol check and resolve to a region. For example, a
            // known provider domain with no listed region gives null and is rejected.
            String region = S3CompatibleUtils.getDefaultRegion(request.getEndpoint());
            if (!S3CompatibleUtils.isValidProtocol(request.getEndpoint()) || (region == null)) {
                throw new S3CompatibleInvalidEndpointException();
            }
            S3CompatibleDiscoveryItem di = getDi(request.getVid(), true);
            boolean isSameEndpoint = di.getEndpoint().equals(request.getEndpoint());
            // Only access key, endpoint, secret or pinned key changes count. A change to the name
            // or regions alone returns an empty list.
            boolean isCriticalChange = !di.getAccessKey().equals(request.getAccessKey())
                    || !isSameEndpoint
                    || !di.getSecretAccessKey().equals(request.getSecretAccessKey())
                    || !di.getPinnedKeyWithoutIp().equals(request.getPinnedKey());

            if (!isCriticalChange) {
                return responseDtos;
            }

            // Region removal only arises when the endpoint moves; a new key or secret keeps the
            // same regions.
            if (!isSameEndpoint) {
                List<S3CompatibleRegion> currentRegions = s3CompatibleRegionService.get(di);

                List<S3CompatibleRegion> removingRegions = new ArrayList<>(currentRegions.size());
                for (S3CompatibleRegion currentRegion :currentRegions) {
                    if (!region.equals(currentRegion.getName())) {
                        removingRegions.add(currentRegion);
                    }
                    if (CollectionUtils.isNullOrEmpty(removingRegions)) {
                        break;
                    }
                }

                // Each collected region is checked with canRemove. Only the blocked ones add a
                // DTO, built from the checked item, its blocking items and the owning job.
                for (S3CompatibleRegion currentRegion : removingRegions) {
                    OperationCheckResponse response = s3CompatibleDiscoveryService.canRemove(currentRegion);
                    if (!response.isCanProceed()) {
                        responseDtos.add(dtoHelperService.create(response.getCheckedItem(),
                                response.getBlockingItems(), response.getOwningJob()));
                    }
                }
            }
            return responseDtos;
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public void rollback(String vid) throws S3CompatibleDiscoveryException {
        try {
            // Protected items are rejected before the service rolls back.
            S3CompatibleDiscoveryItem di = getDi(vid, true);

            s3CompatibleDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    public void refreshAll() throws S3CompatibleDiscoveryException {
        try {
            // The cast restores the concrete type, because the chained setters return a more
            // general request type. The refresh runs asynchronously with the skip-on-lock-fail
            // flag set.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);

            s3CompatibleDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    private S3CompatibleDiscoveryItem getDi(Long id, boolean checkPreventModification) throws S3CompatibleDiscoveryException {
        // Turns the numeric id into a vid of the discovery item type, then uses the vid overload.
        return getDi(InventoryTypeService.toVid(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, id),
                checkPreventModification);
    }

    private S3CompatibleDiscoveryItem getDi(String vid, boolean checkPreventModification) throws S3CompatibleDiscoveryException {
        try {
            // Rejects vids of any other inventory type before the lookup.
            if (!InventoryUtils.is(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, vid)) {
                throw new S3CompatibleDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            S3CompatibleDiscoveryItem di = InventoryUtils.getExisting(gr, vid);

            // Only callers that modify the item ask for this check.
            if (checkPreventModification && di.getPreventModification()) {
                throw new S3CompatibleDiscoveryException(Lang.get("common.prevent.modification"));
            }

            return di;
        } catch (Exception e) {
            throw new S3CompatibleDiscoveryException(e);
        }
    }

    private void refreshAfterChange(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryServiceException {
        // The cast is needed because the chained setters return a more general request type.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di).setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

        s3CompatibleDiscoveryService.refresh(request);
    }

    private S3CompatibleDiscoveryItemDto toDto(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // The item is reloaded without the preventModification check, so a flagged item can
            // still be read.
            S3CompatibleDiscoveryItem vmDI = getDi(di.getId(), false);

            // The collector returns a general DTO type, which is cast to the S3-compatible DTO.
            return (S3CompatibleDiscoveryItemDto) getS3CompatibleInventoryCollector().convertToDIDto(vmDI);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    private InventoryCollector getS3CompatibleInventoryCollector() {
        // Picks, from the registered collectors, the one keyed by the S3-compatible hypervisor
        // type.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.S3_COMPATIBLE);
    }

    public S3CompatibleDiscoveryFacade(final GenericResolver gr,
                                   final S3CompatibleDiscoveryService s3CompatibleDiscoveryService, S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService,
                                   S3CompatibleRegionService s3CompatibleRegionService,
                                   final IntegrationLocatorService integrationLocatorService,
                                   final DtoHelperService dtoHelperService) {
        // All six collaborators are injected through this constructor and kept in final fields.
        this.gr = gr;
        this.s3CompatibleDiscoveryService = s3CompatibleDiscoveryService;
        this.s3CompatibleDiscoveryItemService = s3CompatibleDiscoveryItemService;
        this.s3CompatibleRegionService = s3CompatibleRegionService;
        this.integrationLocatorService = integrationLocatorService;
        this.dtoHelperService = dtoHelperService;
    }
}
