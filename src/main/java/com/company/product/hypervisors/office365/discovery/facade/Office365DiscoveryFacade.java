/*
 * Exposes Office 365 discovery items over the remoting API. Each public method is guarded by a
 * @Secured permission, turns its DTO or id into a service-layer request, and hands it to the
 * discovery, item or permission service. Reads convert stored items to DTOs through the Office 365
 * InventoryCollector found via IntegrationLocatorService. Update and rollback load their item
 * through getDi, which checks its type and its modification lock. Create, and any update that
 * changes something, then queue an asynchronous refresh. Every failure inside the try blocks is
 * rethrown as Office365DiscoveryException; create and update validate before their try, so
 * validation errors pass through unwrapped.
 */
package com.company.product.hypervisors.office365.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.discovery.Office365Discovery;
import com.company.product.api.hypervisors.office365.discovery.Office365DiscoveryException;
import com.company.product.api.hypervisors.office365.discovery.dto.CreateOffice365DiscoveryItemRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetOffice365DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.hypervisors.office365.discovery.dto.UpdateOffice365DiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365PermissionService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * A Spring bean bound as the remoting implementation of Office365Discovery. It keeps no per-call
 * state, only the injected collaborators below, so concurrent remote calls share nothing but those
 * services.
 */
@Service
@RemotingApiAction(Office365Discovery.class)
public class Office365DiscoveryFacade implements Office365Discovery {

    @Autowired
    private Office365DiscoveryService office365DiscoveryService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;

    @Autowired
    private Office365PermissionService office365PermissionService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;



    /**
     * This is the only method here marked isMasterTenantAllowed, so the master tenant may list
     * items but not call the other actions.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured( "PERMISSION_VIEW_OFFICE365_DI" )
    public GetOffice365DiscoveryItemStatesResponseDto getDiscoveryItems() throws Office365DiscoveryException {
        try {
            List<Office365DiscoveryItemDto> dtoList = new ArrayList<>();
            GetOffice365DiscoveryItemStatesResponseDto response = new GetOffice365DiscoveryItemStatesResponseDto()
                    .setItems(dtoList);

            // The callback cannot throw checked exceptions, so any failure while converting an
            // item is wrapped in a RuntimeException here. It then surfaces from the outer catch as
            // Office365DiscoveryException, with the original two causes down.
            gr.iterateAll(Office365DiscoveryItem.class, di -> {
                try {
                    // The collector is looked up again for every item; the cast assumes it returns
                    // an Office365DiscoveryItemDto for this item type.
                    dtoList.add((Office365DiscoveryItemDto) getOffice365InvetoryCollector().convertToDIDto(di));
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            });

            return response;

        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_VIEW_OFFICE365_DI" )
    public Office365DiscoveryItemDto getDiscoveryItem(Long id) throws Office365DiscoveryException {
        try {
            // The numeric id is turned into a vid with the Office 365 discovery item type. False
            // skips the modification lock, so locked items can still be read.
            Office365DiscoveryItem di = getDi(
                    InventoryTypeService.toVid(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, id), false);

            return (Office365DiscoveryItemDto) getOffice365InvetoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_VIEW_OFFICE365_DI" )
    public void updateLastViewed(Long id) throws Office365DiscoveryException {
        try {
            // Only the id is passed on; there is no type or lock check here as there is in getDi.
            office365DiscoveryItemService.updateLastViewed(id);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_MANAGE_OFFICE365_DI" )
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    public Long create(CreateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException {

        // Runs before the try, so whatever ValidationUtils throws reaches the caller as is rather
        // than wrapped in Office365DiscoveryException.
        validateParameters(request);

        try {
            // Auth type and discovery services arrive as API constants and are mapped by
            // DtoHelperService.convertTo onto the model's AUTH_TYPE and DISCOVERY_SERVICE enums.
            CreateOffice365DiscoveryItemRequest serviceRequest = new CreateOffice365DiscoveryItemRequest()
                    .setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setAuthType(DtoHelperService.convertTo(Office365DiscoveryItem.AUTH_TYPE.class, request.getAuthType()))
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDiscoveryServices(DtoHelperService.convertTo(Office365DiscoveryItem.DISCOVERY_SERVICE.class, request.getDiscoveryServices()))
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa())
                    .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi());
            Office365DiscoveryItem di = office365DiscoveryService.create(serviceRequest);
            // The new item is refreshed asynchronously with errors reported as alerts, so create
            // returns the id without waiting for discovery to run.
            refreshAfterChange(di);
            return di.getId();

        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    /**
     * The required fields depend on the auth type. With CERTIFICATE, clientCertificateVid is
     * required instead of clientSecret, and username and password are never required. With any
     * other type, clientSecret is required, and username and password are also required when
     * SHARE_POINT is among the services. Example: a non-certificate request with services
     * [SHARE_POINT] and an empty username fails at the username check.
     */
    private void validateParameters(CreateOffice365DiscoveryItemRequestDto request) {
        boolean isCertificateAuth =  ApiConstants.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType());

        ValidationUtils.assertNotEmpty(request.getName(), "common.error.empty.value", new Object[]{"name"});
        ValidationUtils.assertNotEmpty(request.getTenantId(), "common.error.empty.value", new Object[]{"tenantId"});
        ValidationUtils.assertNotEmpty(request.getClientId(), "common.error.empty.value", new Object[]{"clientId"});
        if(isCertificateAuth) {
            ValidationUtils.assertNotEmpty(request.getClientCertificateVid(), "common.error.empty.value", new Object[]{"ClientCertificateVid"});
        } else {
            ValidationUtils.assertNotEmpty(request.getClientSecret(), "common.error.empty.value", new Object[]{"clientSecret"});
        }
        // Checked before the contains() call below, so contains() is only reached once the list
        // has passed the emptiness check.
        ValidationUtils.assertNotEmpty(request.getDiscoveryServices(), "common.error.empty.value", new Object[]{"discoveryServices"});
        if(!isCertificateAuth && request.getDiscoveryServices().contains(ApiConstants.OFFICE365_DISCOVERY_SERVICE.SHARE_POINT)) {
            ValidationUtils.assertNotEmpty(request.getUsername(), "common.error.empty.value", new Object[]{"username"});
            ValidationUtils.assertNotEmpty(request.getPassword(), "common.error.empty.value", new Object[]{"password"});
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_MANAGE_OFFICE365_DI" )
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    public void update(UpdateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException {
        // Runs on the raw request before the placeholder values are cleared, so a
        // "$FAKE_PASSWORD$" client secret passes the non-empty check.
        validateParameters(request);

        try {
            // True makes a locked item fail here, before any field is copied into the service
            // request.
            Office365DiscoveryItem di = getDi(request.getVid(), true);

            // The client sends this placeholder when the secret was not edited. It is replaced
            // with null so the placeholder text never reaches the service as a real secret; what
            // null means is left to the update service.
            if ("$FAKE_PASSWORD$".equals(request.getClientSecret())) {
                request.setClientSecret(null);
            }

            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }

            UpdateOffice365DiscoveryItemRequest serviceRequest = (UpdateOffice365DiscoveryItemRequest) new UpdateOffice365DiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setAuthType(DtoHelperService.convertTo(Office365DiscoveryItem.AUTH_TYPE.class, request.getAuthType()))
                    .setClientSecret(request.getClientSecret())
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDiscoveryServices(DtoHelperService.convertTo(Office365DiscoveryItem.DISCOVERY_SERVICE.class, request.getDiscoveryServices()))
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa())
                    .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi());

            // The item returned by the service replaces the loaded one, because its state info is
            // what the change check below reads.
            di = office365DiscoveryService.update(serviceRequest);

            // An update that leaves the stored item unchanged queues no refresh.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }

        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }


    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_MANAGE_OFFICE365_DI" )
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    public void rollback(String vid) throws Office365DiscoveryException {
        try {
            // Rollback is refused for items whose modification is prevented, just as update is.
            Office365DiscoveryItem di = getDi(vid, true);

            office365DiscoveryService.rollback(di);

        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_VIEW_OFFICE365_DI" )
    public void refreshAll() throws Office365DiscoveryException {
        try {
            // The refresh is queued asynchronously, and items whose lock cannot be taken are
            // skipped rather than failing the call. It needs only the view permission, unlike the
            // other actions that change work state.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            office365DiscoveryService.refreshAll(request);

        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_MANAGE_OFFICE365_DI" )
    public GrantPermissionsResponseDto createAndGrantNewPermission(GrantPermissionsRequestDto request) throws Office365DiscoveryException {
        try {
            // The DTO is mapped to a GrantPermissionsRequest and the service result mapped back,
            // both through DtoHelperService.create.
            GrantPermissionsRequest grantPermissionsRequest = dtoHelperService.create(request);
            return dtoHelperService.create(office365PermissionService.grantNewPermission(grantPermissionsRequest));
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_MANAGE_OFFICE365_DI" )
    public GrantPermissionsResponseDto grantExistingAppPermission(GrantPermissionsRequestDto request) throws Office365DiscoveryException {
        try {
            // When the client resends the placeholder for an existing item, the stored client
            // secret is loaded and substituted. Without a vid the placeholder is passed on
            // unchanged.
            if ("$FAKE_PASSWORD$".equals(request.getClientSecret()) && request.getVid() != null) {
                Office365DiscoveryItem existingDi = (Office365DiscoveryItem) InventoryUtils.getExisting(gr, request.getVid());
                request.setClientSecret(existingDi.getClientSecret());
            }

            GrantPermissionsRequest grantPermissionsRequest = dtoHelperService.create(request);
            return dtoHelperService.create(office365PermissionService.grantExistingPermission(grantPermissionsRequest));
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_MANAGE_OFFICE365_DI" )
    public GenerateDeviceCodeResponseDto generateDeviceCode() throws Office365DiscoveryException {
        try {
            // The device-code calls pass straight through to the permission service; only their
            // exceptions are wrapped.
            return office365PermissionService.generateDeviceCode();
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured( "PERMISSION_MANAGE_OFFICE365_DI" )
    public GetAccessTokenResponseDto getAccessToken(String deviceCode) throws Office365DiscoveryException {
        try {
            return office365PermissionService.getAccessToken(deviceCode);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    /**
     * Shared by create and update. The async flag lets the caller return immediately, and ALERT
     * routes refresh errors to alerts instead of the remote caller.
     */
    private void refreshAfterChange(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        office365DiscoveryService.refresh(request);
    }

    /**
     * Returns the item for a vid or throws. It fails when the vid is not of the Office 365
     * discovery item type, when no item is found, or, with checkPreventModification, when the item
     * is locked.
     */
    private Office365DiscoveryItem getDi(String vid, boolean checkPreventModification) throws Office365DiscoveryException {
        try {
            // The type is checked from the vid alone before any lookup, so a vid of another
            // inventory type is rejected without loading it.
            if (!InventoryUtils.is(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, vid))
                throw new Office365DiscoveryException(Lang.get("common.error.invalid.type"));

            Office365DiscoveryItem di = (Office365DiscoveryItem) InventoryUtils.get(gr, vid);

            ValidationUtils.assertNotNull(di, "common.no.item");

            if(checkPreventModification && di.getPreventModification())
                throw new Office365DiscoveryException(Lang.get("common.prevent.modification"));

            return di;

        } catch (Exception e) {
            // The exceptions thrown above are caught here as well and wrapped again, so callers
            // receive an Office365DiscoveryException whose cause carries the original message.
            throw new Office365DiscoveryException(e);
        }
    }

    /**
     * Picks the InventoryCollector registered for the OFFICE365 hypervisor type among all
     * InventoryCollector integrations; both read methods convert items through it.
     */
    private InventoryCollector getOffice365InvetoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.OFFICE365);
    }
}
