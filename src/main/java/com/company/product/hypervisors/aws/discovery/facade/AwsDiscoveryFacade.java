/*
 * Exposes AWS discovery items through a remoting API. Reads convert stored AwsDiscoveryItem
 * entities to DTOs through the AWS inventory collector, while create, update, rollback and refresh
 * build service-layer requests and delegate to AwsDiscoveryService. Items are resolved through
 * getDi, which checks the vid's type and, for modifying calls, the preventModification flag. After
 * a create, or an update after which the item reports changes, refreshAfterChange starts an
 * asynchronous refresh. Failures are wrapped in AwsDiscoveryException, and the methods secured
 * with the manage permission, except refreshAll, also require the AWS create license property.
 */
package com.company.product.hypervisors.aws.discovery.facade;

import com.company.product.api.hypervisors.aws.discovery.AwsDiscovery;
import com.company.product.api.hypervisors.aws.discovery.AwsDiscoveryException;
import com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto;
import com.company.product.api.hypervisors.aws.discovery.dto.CreateAwsDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.aws.discovery.dto.GetAwsDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.aws.discovery.dto.UpdateAwsDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.hypervisor.HypervisorDiscoveryException;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.UpdateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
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
@RemotingApiAction(AwsDiscovery.class)
public class AwsDiscoveryFacade implements AwsDiscovery {

    @Autowired
    private AwsDiscoveryService awsDiscoveryService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * isMasterTenantAllowed is set only on this method. It converts all stored discovery items to
     * DTOs; getAll is used only to size the result list, and the items are then walked again
     * through iterateAll.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_AWS_DI")
    public GetAwsDiscoveryItemStatesResponseDto getDiscoveryItems() throws AwsDiscoveryException {
        try {
            List<AwsDiscoveryItem> items = gr.getAll(AwsDiscoveryItem.class);
            List<AwsDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            gr.iterateAll(AwsDiscoveryItem.class, item -> {
                try {
                    dtoList.add(getAwsInvetoryCollector().convertToDIDto(item));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            return new GetAwsDiscoveryItemStatesResponseDto()
                    .setItems(dtoList);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * Resolves the numeric id to an AWS vid and converts the item; the cast narrows the
     * collector's return value to the AWS DTO type.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AWS_DI")
    public AwsDiscoveryItemDto getDiscoveryItem(Long id) throws AwsDiscoveryException {
        try {
            AwsDiscoveryItem di = getDi(id, false);
            return (AwsDiscoveryItemDto) getAwsInvetoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * Delegates by id without going through getDi, so neither the type check nor the
     * prevent-modification check runs here; only Exception is caught, not Throwable.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AWS_DI")
    public void updateLastViewed(Long id) throws AwsDiscoveryException {
        try {
            awsDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new AwsDiscoveryException(e);
        }
    }

    /**
     * Copies the DTO fields into a service request, converting the type to AwsDiscoveryItem.TYPE,
     * creates the item, then schedules an asynchronous refresh before returning the new id; if
     * scheduling the refresh throws, the caller gets an AwsDiscoveryException although the item
     * was already created.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS, value = true)
    public Long create(CreateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException {
        try {
            CreateAwsDiscoveryItemRequest serviceRequest = new CreateAwsDiscoveryItemRequest()
                    .setName(request.getName())
                    .setType(DtoHelperService.convertTo(AwsDiscoveryItem.TYPE.class, request.getType()))
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey());
            AwsDiscoveryItem di = awsDiscoveryService.create(serviceRequest);

            refreshAfterChange(di);

            return di.getId();
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS, value = true)
    public void update(UpdateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException {
        try {
            // Passing true rejects items flagged preventModification before anything is changed.
            AwsDiscoveryItem di = getDi(request.getVid(), true);
            // A secret equal to this placeholder string is replaced with null, so the placeholder
            // is never passed to the service as a key.
            if ("$FAKE_PASSWORD$".equals(request.getSecretAccessKey())) {
                request.setSecretAccessKey(null);
            }

            UpdateAwsDiscoveryItemRequest serviceRequest = (UpdateAwsDiscoveryItemRequest) new UpdateAwsDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey());

            // type can only be changed while creation is still pending
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                serviceRequest.setType(DtoHelperService.convertTo(AwsDiscoveryItem.TYPE.class, request.getType()));
            }

            // The service returns the updated item, which replaces di so that the change status
            // checked below reflects this update.
            di = awsDiscoveryService.update(serviceRequest);

            // When the item reports no changes, no refresh is started.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * Reports the current regions whose removal this edit would be blocked, without changing
     * anything. An empty list means no blocking region was found; it is also returned when the
     * request lists no regions, in which case no region is checked.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS, value = true)
    public List<OperationCheckResponseDto> canEdit(UpdateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException {
        List<OperationCheckResponseDto> responseDtos = new ArrayList<>();
        try {
            List<String> newRegions = request.getRegions();

            if (CollectionUtils.isNullOrEmpty(newRegions)) {
                return responseDtos;
            }

            AwsDiscoveryItem di = getDi(request.getVid(), true);

            try {
                List<Region> removingRegions = new ArrayList<>();

                // Regions are matched by uuid against the requested list. Example: current regions
                // a, b and c with a request of [a] give b and c as removals; if only c cannot be
                // removed, one DTO, for c, is returned.
                List<Region> currentRegions = regionService.get(di);

                for (Region region : currentRegions) {
                    if (!newRegions.contains(region.getUuid())) {
                        removingRegions.add(region);
                    }
                }

                if (CollectionUtils.isNullOrEmpty(removingRegions)) {
                    return responseDtos;
                }

                for (Region region : removingRegions) {
                    OperationCheckResponse response = awsDiscoveryService.canRemove(region);

                    // Only blocked regions produce a DTO, built from the checked item, its
                    // blocking items and the owning job.
                    if (!response.isCanProceed()) {
                        responseDtos.add(dtoHelperService.create(response.getCheckedItem(), response.getBlockingItems(), response.getOwningJob()));
                    }
                }

            } catch (Throwable t) {
                // Failures in the region check are wrapped in HypervisorDiscoveryException, which
                // the outer catch wraps again in AwsDiscoveryException.
                throw new HypervisorDiscoveryException(t);
            }

            return responseDtos;
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * The caller supplies the vid directly, so getDi's type check is what guards it; the
     * prevent-modification check runs before the item is handed to the service.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS, value = true)
    public void rollback(String vid) throws AwsDiscoveryException {
        try {
            AwsDiscoveryItem di = getDi(vid, true);
            awsDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * Asks the service to refresh all discovery items asynchronously with skipOnLockFail set;
     * unlike create and update, this needs no license property.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    public void refreshAll() throws AwsDiscoveryException {
        try {
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            awsDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * Builds the vid from the AWS discovery item type and the numeric id, then delegates to the
     * String overload.
     */
    private AwsDiscoveryItem getDi(Long id, boolean checkPreventModification) throws AwsDiscoveryException {
        return getDi(InventoryTypeService.toVid(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private AwsDiscoveryItem getDi(String vid, boolean checkPreventModification) throws AwsDiscoveryException {
        try {
            // Rejects vids of any other inventory type before loading, so a vid for a different
            // entity never reaches the cast to AwsDiscoveryItem below.
            if (!InventoryUtils.is(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, vid)) {
                throw new AwsDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            AwsDiscoveryItem di = (AwsDiscoveryItem) InventoryUtils.getExisting(gr, vid);

            // Reads pass false, so items flagged preventModification can still be viewed.
            if (checkPreventModification && di.getPreventModification()) {
                throw new AwsDiscoveryException(Lang.get("common.prevent.modification"));
            }

            return di;
        } catch (Exception e) {
            throw new AwsDiscoveryException(e);
        }
    }

    /**
     * Used by create, and by update when the item reports changes: it requests an asynchronous
     * refresh of this one item with ALERT as the preferred error target.
     */
    private void refreshAfterChange(AwsDiscoveryItem di) throws AwsDiscoveryServiceException {
        final RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().
                setDiscoveryItem(di).
                setAsync(true).
                setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        awsDiscoveryService.refresh(request);
    }

    /**
     * Looks up the inventory collector registered under the AWS hypervisor type among all
     * InventoryCollector integrations; the read methods use it to convert items to DTOs.
     */
    private InventoryCollector getAwsInvetoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.AWS);
    }

}
