/*
 * Exposes NAS discovery items to remote clients: it lists and fetches items as DTOs, and creates
 * or edits them by turning request DTOs into service requests for NasDiscoveryService. After a
 * create, and after an edit that leaves changes, refreshAfterChange starts a discovery of the
 * item. getDi is the shared path from a vid to a stored item and enforces the item type and, for
 * writes, the prevent-modification flag. toDto assembles each item's client view from the item,
 * its state info, its file share and its lock.
 */
package com.company.product.hypervisors.nas.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.nas.discovery.NasDiscovery;
import com.company.product.api.hypervisors.nas.discovery.NasDiscoveryException;
import com.company.product.api.hypervisors.nas.discovery.dto.CreateNasDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nas.discovery.dto.GetNasDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.hypervisors.nas.discovery.dto.UpdateNasDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.lock.LockService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point for NAS discovery items. Every public method rethrows any failure as
 * NasDiscoveryException.
 */
@Service
@RemotingApiAction(NasDiscovery.class)
public class NasDiscoveryFacade implements NasDiscovery {

    @Autowired
    private NasDiscoveryService nasDiscoveryService;
    @Autowired
    private NasFileShareService nasFileShareService;
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by toDto, to report whether an item is currently locked.
     */
    @Autowired
    private LockService lockService;

    /**
     * Unlike the other methods here, the remoting annotation lets the master tenant call this
     * listing. Every stored item is converted, so one failing toDto aborts the whole list and the
     * caller gets only the wrapped exception.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    public GetNasDiscoveryItemStatesResponseDto getDiscoveryItems() throws NasDiscoveryException {
        try {
            List<NasDiscoveryItemDto> dtoList = new ArrayList<>();
            for (NasDiscoveryItem di : gr.getAll(NasDiscoveryItem.class)) {
                dtoList.add(toDto(di));
            }
            return new GetNasDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public NasDiscoveryItemDto getDiscoveryItem(Long id) throws NasDiscoveryException {
        try {
            // The numeric id becomes a vid of the NAS discovery item type, and the
            // prevent-modification check is off, so items flagged that way can still be read.
            return toDto(getDi(InventoryTypeService.toVid(NasConstants.TYPE.NAS_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * The id is returned while the first discovery, whose errors go to the item's alert, still runs.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS, value = true)
    public Long create(CreateNasDiscoveryItemRequestDto request) throws NasDiscoveryException {
        try {
            // Fields are copied one for one; only the connection type is converted, from the API
            // enum to the model's enum, through DtoHelperService.
            CreateNasDiscoveryItemRequest serviceRequest = new CreateNasDiscoveryItemRequest()
                    .setName(request.getName())
                    .setConnectionType(DtoHelperService.convertTo(NasDiscoveryItem.CONNECTION_TYPE.class, request.getConnectionType()))
                    .setTranspoterId(request.getTransporterId())
                    .setPath(request.getPath())
                    .setAdvancedMountOptions(request.getAdvancedMountOptions())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword());
            // The refresh below works on the item returned here, so it can only start after the
            // service has created it.
            NasDiscoveryItem di = nasDiscoveryService.create(serviceRequest);

            refreshAfterChange(di);

            return di.getId();
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * A refresh follows only when the edit left changes to discover.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS, value = true)
    public void update(UpdateNasDiscoveryItemRequestDto request) throws NasDiscoveryException {
        try {
            // The prevent-modification check applies here, before any field of the request is
            // read.
            NasDiscoveryItem di = getDi(request.getVid(), true);
            // The client sends this marker when the password was left unchanged.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }
            // The confirmed flag is passed through unchanged, and the item found above travels in
            // the request in place of its vid.
            UpdateNasDiscoveryItemRequest serviceRequest = (UpdateNasDiscoveryItemRequest) new UpdateNasDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setConfirmed(request.getConfirmed())
                    .setName(request.getName())
                    .setConnectionType(DtoHelperService.convertTo(NasDiscoveryItem.CONNECTION_TYPE.class, request.getConnectionType()))
                    .setTranspoterId(request.getTransporterId())
                    .setPath(request.getPath())
                    .setAdvancedMountOptions(request.getAdvancedMountOptions())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword());

            // update returns the item as stored; its change status, not that of the item from
            // getDi, decides whether a refresh follows.
            di = nasDiscoveryService.update(serviceRequest);

            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Resolves a vid to a stored NAS discovery item. A vid of another type is refused before any
     * lookup, and with checkPreventModification set an item flagged preventModification is refused
     * too. Every failure, including lookup errors from InventoryUtils.getExisting, reaches the
     * caller as NasDiscoveryException.
     */
    private NasDiscoveryItem getDi(String vid, boolean checkPreventModification) throws NasDiscoveryException {
        try {
            if (!InventoryUtils.is(NasConstants.TYPE.NAS_DISCOVERY_ITEM, vid)) {
                throw new NasDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            NasDiscoveryItem di = InventoryUtils.getExisting(gr, vid);

            if (checkPreventModification && di.getPreventModification()) {
                throw new NasDiscoveryException(Lang.get("common.prevent.modification"));
            }

            return di;
        } catch (Exception e) {
            throw new NasDiscoveryException(e);
        }
    }

    /**
     * Create and update share this request, so both mark the refresh async and name the alert as
     * preferred error target; toDto later copies that alert into the item's DTO.
     */
    private void refreshAfterChange(NasDiscoveryItem di) throws NasDiscoveryServiceException {
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di).setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

        nasDiscoveryService.refresh(request);
    }

    /**
     * Builds the client view of one item. The item's vid doubles as its target vid. Transporter
     * and file share vids stay null when the item has none. wasDiscoveredOnce is the negation of
     * createIsPending, and wasEdited mirrors changeIsPending, both read from the same change
     * status.
     */
    private NasDiscoveryItemDto toDto(NasDiscoveryItem di) {
        String diVid = InventoryTypeService.toVid(di);
        StateInfo si = di.getStateInfo();
        NasFileShare fileShare = nasFileShareService.getByDiscoveryItem(di);
        NasDiscoveryItemDto dto = (NasDiscoveryItemDto) new NasDiscoveryItemDto()
                .setConnectionType(DtoHelperService.convertTo(NasDiscoveryItemDto.CONNECTION_TYPE.class, di.getConnectionType()))
                .setPath(di.getPath())
                .setAdvancedMountOptions(di.getAdvancedMountOptions())
                .setUsername(di.getUsername())
                .setTransporterVid(di.getTransporterHost() == null ? null : InventoryTypeService.toVid(di.getTransporterHost()))
                .setFileShareVid(fileShare == null ? null : InventoryTypeService.toVid(fileShare))
                .setVid(diVid)
                .setName(di.getName())
                .setTargetVid(diVid)
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(lockService.isLocked(di))
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());
        // The alert fields are set only when the item has an alert and are otherwise left unset.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }
}
