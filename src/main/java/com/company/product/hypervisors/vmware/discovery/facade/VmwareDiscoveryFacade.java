/*
 * Exposes the VMware discovery item operations as a remoting API, each guarded by a permission,
 * with create, update and rollback also needing the licensing property for VMware inventory
 * creation. Reads load items and convert them to DTOs through the VMware InventoryCollector.
 * Writes build request objects for VmwareDiscoveryService, and create and changed updates then ask
 * for an asynchronous refresh. Every lookup by id or vid passes through getDi, which checks the
 * vid's type and the item's existence, and for writes the prevent-modification flag. Each public
 * method rethrows what it catches wrapped in VmwareDiscoveryException.
 */
package com.company.product.hypervisors.vmware.discovery.facade;

import com.company.product.api.hypervisors.vmware.discovery.VmwareDiscovery;
import com.company.product.api.hypervisors.vmware.discovery.VmwareDiscoveryException;
import com.company.product.api.hypervisors.vmware.discovery.dto.CreateVmwareDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.GetVmwareDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.UpdateVmwareDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.VmwareDiscoveryItemDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(VmwareDiscovery.class)
public class VmwareDiscoveryFacade implements VmwareDiscovery {

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;
    @Autowired
    private GenericResolver gr;
    /**
     * Supplies the per-hypervisor integrations, from which getVmwareInvetoryCollector takes the
     * InventoryCollector used for DTO conversion.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_VMWARE_DI"})
    @Transactional(readOnly = true)
    public GetVmwareDiscoveryItemStatesResponseDto getDiscoveryItems() throws VmwareDiscoveryException {
        try {
            List<VmwareDiscoveryItem> items = gr.getAll(VmwareDiscoveryItem.class);
            // The list from getAll only sets the initial capacity; the DTOs themselves are built
            // during iterateAll.
            List<VmwareDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            gr.iterateAll(VmwareDiscoveryItem.class, item -> {
                try {
                    dtoList.add(toDto(item));
                } catch (VmwareDiscoveryException e) {
                    // The lambda cannot throw the checked exception, so it is carried out as a
                    // RuntimeException and wrapped again by the outer catch, leaving the original
                    // deeper in the cause chain.
                    throw new RuntimeException(e);
                }
            });
            return new GetVmwareDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_VMWARE_DI"})
    @Transactional(readOnly = true)
    public VmwareDiscoveryItemDto getDiscoveryItem(Long id) throws VmwareDiscoveryException {
        try {
            // Reads skip the prevent-modification check, so a flagged item can still be viewed;
            // the numeric id becomes a vid inside getDi.
            VmwareDiscoveryItem di = getDi(id, false);
            return toDto(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @Override
    @Secured({"PERMISSION_VIEW_VMWARE_DI"})
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void updateLastViewed(Long id) throws VmwareDiscoveryException {
        try {
            // This catch takes Exception rather than Throwable, so unlike the other methods an
            // Error passes through unwrapped.
            vmwareDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new VmwareDiscoveryException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_VMWARE_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VMWARE, value = true)
    public Long create(CreateVmwareDiscoveryItemRequestDto request) throws VmwareDiscoveryException {
        try {
            // The DTO fields are passed one-to-one with no checks here.
            CreateVmwareDiscoveryItemRequest serviceRequest = new CreateVmwareDiscoveryItemRequest()
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort())
                    .setProxyTransporterVid(request.getProxyTransporterVid());

            VmwareDiscoveryItem di = vmwareDiscoveryService.create(serviceRequest);
            // The refresh is requested with async set and alerts as its error target, and the new
            // id is returned after that request.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_VMWARE_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VMWARE, value = true)
    public void update(UpdateVmwareDiscoveryItemRequestDto request) throws VmwareDiscoveryException {
        try {
            // Prevent-modification is enforced for writes. confirmToProceed is captured before the
            // service update, so its earlier value decides the refresh below whatever the update
            // does to the item.
            VmwareDiscoveryItem di = getDi(request.getVid(), true);
            boolean confirmToProceed = di.getConfirmToProceed();

            // placeholder password means the password is unchanged
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }

            // A chained setter returns a supertype, hence the cast back to the concrete request.
            UpdateVmwareDiscoveryItemRequest serviceRequest = (UpdateVmwareDiscoveryItemRequest) new UpdateVmwareDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setConfirmed(request.getConfirmed())
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort())
                    .setProxyTransporterVid(request.getProxyTransporterVid());

            di = vmwareDiscoveryService.update(serviceRequest);
            // Refreshes when the service reports changes or when the item had confirmToProceed set
            // beforehand; an update that changes nothing on an item with confirmToProceed false
            // triggers no refresh.
            if (di.getStateInfo().getChangeStatus().hasChanges()
                    || confirmToProceed) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_VMWARE_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VMWARE, value = true)
    public void rollback(String vid) throws VmwareDiscoveryException {
        try {
            // Rollback counts as a write, so flagged items are rejected; unlike create and update,
            // no refresh follows here.
            VmwareDiscoveryItem di = getDi(vid, true);
            vmwareDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_VMWARE_DI"})
    public void refreshAll() throws VmwareDiscoveryException {
        try {
            // Unlike refreshAfterChange, no preferred error target is set on this request.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            vmwareDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    private void refreshAfterChange(VmwareDiscoveryItem di) throws VmwareDiscoveryServiceException {
        // Shared by create and update; a failure raised while requesting the refresh surfaces as
        // VmwareDiscoveryServiceException and is wrapped by the caller's catch.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        vmwareDiscoveryService.refresh(request);
    }

    private VmwareDiscoveryItem getDi(Long id, boolean checkPreventModification) throws VmwareDiscoveryException {
        // Builds the vid from the discovery-item type and the numeric id so both overloads run the
        // same checks.
        return getDi(InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private VmwareDiscoveryItem getDi(String vid, boolean checkPreventModification) throws VmwareDiscoveryException {
        try {
            // Vids of other inventory types are rejected before loading; this exception is caught
            // below and wrapped again, so callers see it as a cause.
            if (!InventoryUtils.is(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, vid)) {
                throw new VmwareDiscoveryException(Lang.get("common.error.invalid.type"));
            }
            VmwareDiscoveryItem di = (VmwareDiscoveryItem) InventoryUtils.get(gr, vid);
            // A missing item fails here with the "common.no.item" key instead of returning null.
            ValidationUtils.assertNotNull(di, "common.no.item");
            if (checkPreventModification && di.getPreventModification()) {
                throw new VmwareDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new VmwareDiscoveryException(e);
        }
    }

    /**
     * Reloads the item by id through getDi with the modification check off, so a flagged item can
     * still be read.
     */
    private VmwareDiscoveryItemDto toDto(VmwareDiscoveryItem di) throws VmwareDiscoveryException {
        try {
            VmwareDiscoveryItem vmDI = getDi(di.getId(), false);
            // The VMware collector is looked up afresh on each call, and its result is cast to the
            // VMware DTO type.
            return (VmwareDiscoveryItemDto) getVmwareInvetoryCollector().convertToDIDto(vmDI);
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }


    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_VMWARE_DI"})
    @Transactional(readOnly = true)
    public int getCountMonitoringDiscoveryItems() throws VmwareDiscoveryException {
        try {
            // Counting is over distinct licenseEditions values, not items: two items that both
            // hold "a:b" add at most one to the count.
            List<String> licenses = gr.getUniqueValues(VmwareDiscoveryItem.class, "licenseEditions");
            int count = 0;
            for (String lic : licenses) {
                // StringUtils.split drops empty tokens, so "a::b" yields [a, b]; the value counts
                // when VmwareUtils.hasEsxFreeLicense is false for that list.
                List<String> licenseEditions = Arrays.asList(StringUtils.split(lic, ":"));
                if (!VmwareUtils.hasEsxFreeLicense(licenseEditions)) {
                    count++;
                }
            }
            return count;
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    private InventoryCollector getVmwareInvetoryCollector() {
        // Picks the VMware entry, keyed by hypervisor type, from all located InventoryCollector
        // integrations.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.VMWARE);
    }

}
