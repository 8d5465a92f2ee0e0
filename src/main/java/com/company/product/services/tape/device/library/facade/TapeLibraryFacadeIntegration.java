/*
 * Serves the tape device facade for tape libraries and their cartridges. Each action checks the
 * id, loads the library or cartridge, and builds a request marked asynchronous and user-initiated.
 * It hands that request to TapeLibraryService. The read methods run in read-only transactions and
 * map each library to a TapeDeviceDto through toDto, which gathers lock status, the running
 * operation and the cartridge count. Any Throwable, validation failures included, reaches the
 * caller as a TapeDeviceManagementException.
 */
package com.company.product.services.tape.device.library.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.RemoveTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tape device integration for libraries. Actions build user-initiated asynchronous requests;
 * failures are wrapped in TapeDeviceManagementException.
 */
@Service
public class TapeLibraryFacadeIntegration implements TapeDeviceFacadeIntegration {

    /**
     * Used both to load libraries by id and to reattach devices passed into toDto.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeLibraryService tapeLibraryService;
    /**
     * Resolves cartridge ids for scan and erase, and counts a library's cartridges for its DTO.
     */
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private OperationService operationService;
    /**
     * Its locked status feeds the shared, exclusive and reason fields of the DTO.
     */
    @Autowired
    private LockService lockService;

    @Override
    public void attach(Long id) throws TapeDeviceManagementException {
        // The whole body, including the id check in getExistingLibrary, sits inside the try, so an
        // invalid or unknown id also surfaces as TapeDeviceManagementException.
        try {
            AttachTapeLibraryRequest request = new AttachTapeLibraryRequest().setTapeLibrary(getExistingLibrary(id));
            // Every action request is marked async and user-initiated the same way before it is
            // passed to the service.
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.attach(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void detach(Long id) throws TapeDeviceManagementException {
        try {
            // The USER detach reason records that a person asked for the detach, as opposed to
            // another source of detach.
            DetachTapeLibraryRequest request = new DetachTapeLibraryRequest().setTapeLibrary(getExistingLibrary(id))
                    .setDetachReason(StateInfo.DETACH_REASON.USER);
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.detach(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void refresh(Long id, boolean isFullRefresh) throws TapeDeviceManagementException {
        try {
            // isFullRefresh picks FULL discovery; false picks AUTO.
            DiscoverTapeLibraryRequest request = new DiscoverTapeLibraryRequest().setTapeLibrary(getExistingLibrary(id))
                    .setType(isFullRefresh ? DiscoverTapeLibraryRequest.TYPE.FULL : DiscoverTapeLibraryRequest.TYPE.AUTO);
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.discover(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void refreshAll(boolean isFullRefresh) throws TapeDeviceManagementException {
        try {
            // Covers every library, so no id is checked; the same flag maps to the same two
            // discovery types as refresh.
            DiscoverAllTapeLibraryRequest request = new DiscoverAllTapeLibraryRequest()
                    .setType(isFullRefresh ? DiscoverTapeLibraryRequest.TYPE.FULL : DiscoverTapeLibraryRequest.TYPE.AUTO);
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.discoverAll(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void rollback(Long id) throws TapeDeviceManagementException {
        try {
            // The library itself goes to the service, with no request object, so this call is not
            // marked async or user-initiated.
            tapeLibraryService.rollback(getExistingLibrary(id));
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public OperationCheckResponseDto canRemove(Long id) throws TapeDeviceManagementException {
        try {
            // The service only reports what blocks removal; nothing is removed here.
            OperationCheckResponse response = tapeLibraryService.canRemove(getExistingLibrary(id));
            // The blocking items and owning job are turned into the API DTO.
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void remove(Long id) throws TapeDeviceManagementException {
        try {
            RemoveTapeLibraryRequest request = new RemoveTapeLibraryRequest().setTapeLibrary(getExistingLibrary(id));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.remove(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * The id identifies a cartridge of a library.
     */
    @Override
    public void scanCartridge(Long id) throws TapeDeviceManagementException {
        try {
            // The id is resolved as a cartridge through the cartridge service, not as a library.
            ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest().setTapeCartridge(tapeCartridgeService.getExistingCartridge(id));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.scan(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void eraseCartridge(Long id, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException {
        try {
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest().setTapeCartridge(tapeCartridgeService.getExistingCartridge(id))
                    .setEraseType(DtoHelperService.convertTo(AbstractTapeDeviceRequest.ERASE_TYPE.class, type));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.erase(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<TapeDeviceDto> getDevices() throws TapeDeviceManagementException {
        try {
            // Each library goes through toDto inside this read-only transaction, so one failing
            // library fails the whole listing.
            return gr.getAll(TapeLibrary.class).stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public TapeDeviceDto getDeviceInfo(Long id) throws TapeDeviceManagementException {
        try {
            // Same mapping as getDevices, but only after the id is checked and found.
            return toDto(getExistingLibrary(id));
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * As for a standalone drive: the settings shown are the desired ones, so pending edits show.
     */
    @Override
    @Transactional(readOnly = true)
    public TapeDeviceDto toDto(TapeDevice tapeDevice) {
        // The cast assumes the device is a library; this class only passes libraries it loaded
        // itself.
        TapeLibrary library = (TapeLibrary) gr.reattach(tapeDevice);
        LockedStatus lockedStatus = lockService.getLockedStatus(library);
        // Null when the library has no running operation, which drives the defaults below.
        Operation operation = operationService.getUnique(InventoryTypeService.toVid(library));
        StateInfo stateInfo = library.getStateInfo();
        // Read once, so the relative start time is measured against a single instant.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // Only desired values are shown, and block size is the one field read directly.
        // wasDiscoveredOnce is the opposite of createIsPending. With no operation, start is null
        // and both relative start and progress are 0; an operation created 5000 ms before now
        // gives the relative value RenderingUtils renders for those times.
        TapeDeviceDto dto = new TapeDeviceDto()
                .setId(library.getId())
                .setUuid(library.getUuidDesired())
                .setVid(InventoryTypeService.toVid(library))
                .setName(library.getNameDesired())
                .setDeviceName(library.getDeviceNameDesired())
                .setPath(library.getPathDesired())
                .setTransporterId(CommonUtils.getId(library.getAssignedTransporterDesired()))
                .setTransporterName(CommonUtils.getName(library.getAssignedTransporterDesired()))
                .setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY)
                .setCompression(DtoHelperService.convertTo(ApiConstants.TAPE_COMPRESSION.class, library.getCompressionDesired()))
                .setBlockSize(library.getBlockSize())
                .setLocationId(CommonUtils.getId(library.getLocationDesired()))
                .setLocationName(CommonUtils.getName(library.getLocationDesired()))
                .setMediaPoolId(CommonUtils.getId(library.getDefaultMediaPoolDesired()))
                .setMediaPoolName(CommonUtils.getName(library.getDefaultMediaPoolDesired()))
                .setOfflineLocationId(CommonUtils.getId(library.getDefaultOfflineLocationDesired()))
                .setOfflineLocationName(CommonUtils.getName(library.getDefaultOfflineLocationDesired()))
                .setTapeCartridgeCount(tapeCartridgeService.countCartridges(library))
                .setAttached(stateInfo.getAttached())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, stateInfo.getState()))
                .setStatus(DtoHelperService.convertTo(TapeDeviceDto.STATUS.class, stateInfo.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(TapeDeviceDto.CHANGE_STATUS.class, stateInfo.getChangeStatus()))
                .setWasCreated(stateInfo.getChangeStatus().createIsPending())
                .setWasEdited(stateInfo.getChangeStatus().changeIsPending())
                .setWasDiscoveredOnce(!stateInfo.getChangeStatus().createIsPending())
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
                .setOperationStart(operation == null ? null : operation.getCreateTime())
                .setOperationStartRelative(operation == null ? 0L : RenderingUtils.msRelative(operation.getCreateTime(), now))
                .setProgress(operation == null ? 0 : operation.getProgressListener().getCurrentProgress());
        // Alert fields stay unset on the DTO when the library has no alert.
        Alert alert = stateInfo.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode()).setAlertTitle(alert.getTitle()).setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    private TapeLibrary getExistingLibrary(Long id) {
        // The id is checked before the lookup, and a missing library is then rejected, so callers
        // never receive null.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TapeLibrary library = gr.get(TapeLibrary.class, id);
        ValidationUtils.assertNotNull(library, "common.no.item");
        return library;
    }
}
