/*
 * Backs the generic tape device facade for standalone drives. Device actions such as attach,
 * detach, discovery, removal, cartridge scan and erase each look up their target, build a request
 * flagged async, and hand it to TapeDriveService. Any failure is rethrown as
 * TapeDeviceManagementException. Most drive-targeted actions resolve the drive through
 * getExistingDrive, while cartridge actions resolve a cartridge id through TapeCartridgeService
 * instead. The info methods map drives through toDto, which combines the drive's desired values,
 * lock status, matching operation, cartridge count and alert into one TapeDeviceDto.
 */
package com.company.product.services.tape.device.drive.facade;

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
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.RemoveTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service implementing TapeDeviceFacadeIntegration, with no security or licence
 * annotations of its own.
 */
@Service
public class TapeDriveFacadeIntegration implements TapeDeviceFacadeIntegration
{
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeDriveService tapeDriveService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private OperationService operationService;
    @Autowired
    private LockService lockService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    // device management

    @Override
    public void attach(Long id) throws TapeDeviceManagementException
    {
        try
        {
            // getExistingDrive runs inside the try, so an invalid id or a missing drive also
            // surfaces as TapeDeviceManagementException. Unlike the attach in TapeDriveFacade,
            // this request sets no preferred error target.
            AttachTapeDriveRequest request = new AttachTapeDriveRequest();
            request.setTapeDrive(getExistingDrive(id));
            request
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.attach(request);
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void detach(Long id) throws TapeDeviceManagementException
    {
        try
        {
            DetachTapeDriveRequest request = new DetachTapeDriveRequest();
            request.setTapeDrive(getExistingDrive(id));
            // Records USER as the detach reason, which marks this as a manual detach among the
            // StateInfo.DETACH_REASON values.
            request
                    .setDetachReason(StateInfo.DETACH_REASON.USER)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.detach(request);
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    // discovery

    @Override
    public void refresh(Long id, boolean isFullRefresh) throws TapeDeviceManagementException
    {
        try
        {
            // Queues discovery of one existing drive, which is looked up and checked the same way
            // as for attach.
            DiscoverTapeDriveRequest discoveryRequest = new DiscoverTapeDriveRequest().setTapeDrive(getExistingDrive(id));
            discoveryRequest
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.discover(discoveryRequest);
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void refreshAll(boolean isFullRefresh) throws TapeDeviceManagementException
    {
        try
        {
            // Covers all drives in a single request, so no drive is looked up and no id is checked
            // on this path.
            DiscoverAllTapeDriveRequest request = new DiscoverAllTapeDriveRequest();
            request
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.discoverAll(request);
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void rollback(Long id) throws TapeDeviceManagementException
    {
        try
        {
            // Loads the drive with gr.get directly instead of getExistingDrive, so neither the id
            // check nor the existence check runs before the service call.
            tapeDriveService.rollback(gr.get(TapeDrive.class, id));
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public OperationCheckResponseDto canRemove(Long id) throws TapeDeviceManagementException
    {
        try
        {
            // Nothing is removed here. The service reports the blocking items and the owning job,
            // and both are converted into the API check DTO.
            OperationCheckResponse response = tapeDriveService.canRemove(getExistingDrive(id));
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void remove(Long id) throws TapeDeviceManagementException
    {
        try
        {
            // Removal is queued async for an existing drive, and callers can run canRemove first
            // to see what would block it.
            RemoveTapeDriveRequest request = new RemoveTapeDriveRequest().setTapeDrive(getExistingDrive(id));
            request.setAsync(true);
            tapeDriveService.remove(request);
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    //
    // scanning
    //

    @Override
    public void scanCartridge(Long id) throws TapeDeviceManagementException
    {
        try
        {
            // The id here is a cartridge id, resolved through TapeCartridgeService. This method
            // does not choose the drive that performs the scan.
            ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest().setTapeCartridge(tapeCartridgeService.getExistingCartridge(id));
            request
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.scan(request);
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void eraseCartridge(Long id, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException
    {
        try
        {
            // Converts the API erase type to the request's ERASE_TYPE enum with
            // DtoHelperService.convertTo. As with scanning, the id names the cartridge.
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest().setTapeCartridge(tapeCartridgeService.getExistingCartridge(id)).setEraseType(DtoHelperService
                    .convertTo(AbstractTapeDeviceRequest.ERASE_TYPE.class, type));
            request
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.erase(request);
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    //
    // info
    //

    @Override
    @Transactional(readOnly = true)
    public List<TapeDeviceDto> getDevices() throws TapeDeviceManagementException
    {
        try
        {
            // Each drive is mapped through toDto. A failed cartridge lookup for one drive
            // therefore only raises an alert and leaves its count at zero, while any other
            // exception aborts the whole list and is wrapped.
            List<TapeDrive> drives = gr.getAll(TapeDrive.class);
            return drives
                    .stream()
                    .map(this::toDto)
                    .collect(Collectors.toList());
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public TapeDeviceDto getDeviceInfo(Long id) throws TapeDeviceManagementException
    {
        try
        {
            // Reads the drive by id directly and maps it with toDto, without first validating the
            // id.
            TapeDrive tapeDrive = gr.get(TapeDrive.class, id);
            return toDto(tapeDrive);
        } catch (Throwable t)
        {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public TapeDeviceDto toDto(TapeDevice tapeDevice)
    {
        // Reattaches the passed device to the resolver before reading it, then casts it to
        // TapeDrive. Only standalone drives may therefore be passed in.
        TapeDrive tapeDrive = (TapeDrive) gr.reattach(tapeDevice);

        LockedStatus lockedStatus = lockService.getLockedStatus(tapeDrive);
        // Looks up the operation keyed by the drive's inventory vid. A null result gives a null
        // start time, zero relative time and zero progress in the DTO below.
        Operation operation = operationService.getUnique(InventoryTypeService.toVid(tapeDrive));

        // Location, offline location and media pool come from their desired getters, so this DTO
        // shows pending edits. TapeDriveFacade.toDto reads the current values instead.
        TapeLocation location = tapeDrive.getLocationDesired();
        TapeLocation offlineLocation = tapeDrive.getDefaultOfflineLocationDesired();
        TapeMediaPool mediaPool = tapeDrive.getDefaultMediaPoolDesired();
        Alert alert = tapeDrive.getStateInfo().getAlert();

        DateTime now = DatetimeUtils.getCurrentDatetime();
        // These defaults stay in place if the cartridge lookups below fail: a count of 0 and no
        // single cartridge.
        int tapeCount = 0;
        TapeCartridge onlyOneCartridge = null;

        // The cartridge lookups are isolated so that any Throwable is sent to the alerter and
        // swallowed, and the DTO is still built.
        try
        {
            tapeCount = tapeCartridgeService.countCartridges(tapeDrive);
            onlyOneCartridge = tapeCartridgeService.getOnlyOneByDevice(tapeDrive);
        } catch (Throwable t)
        {
            alerter.error(t);
        }

        // Block size is the only drive setting read without a Desired getter, and the desired
        // transporter must be non-null. wasDiscoveredOnce is the negation of createIsPending, so a
        // drive whose creation is pending reports wasCreated true and wasDiscoveredOnce false. The
        // relative operation start is measured against the single now captured above.
        TapeDeviceDto dto = new TapeDeviceDto()
                .setId(tapeDrive.getId())
                .setUuid(tapeDrive.getUuidDesired())
                .setVid(InventoryTypeService.toVid(tapeDrive))
                .setName(tapeDrive.getNameDesired())
                .setDeviceName(tapeDrive.getDeviceNameDesired())
                .setPath(tapeDrive.getPathDesired())
                .setTransporterId(tapeDrive.getAssignedTransporterDesired().getId())
                .setTransporterName(tapeDrive.getAssignedTransporterDesired().getName())
                .setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_STANDALONE_DRIVE)
                .setCompression(DtoHelperService.convertTo(ApiConstants.TAPE_COMPRESSION.class, tapeDrive.getCompressionDesired()))
                .setBlockSize(tapeDrive.getBlockSize())
                .setLocationId(CommonUtils.getId(location))
                .setLocationName(CommonUtils.getName(location))
                .setMediaPoolId(CommonUtils.getId(mediaPool))
                .setMediaPoolName(CommonUtils.getName(mediaPool))
                .setOfflineLocationId(CommonUtils.getId(offlineLocation))
                .setOfflineLocationName(CommonUtils.getName(offlineLocation))
                .setTapeCartridgeCount(tapeCount)
                .setAttached(tapeDrive.getStateInfo().getAttached())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, tapeDrive.getStateInfo().getState()))
                .setStatus(DtoHelperService.convertTo(TapeDeviceDto.STATUS.class, tapeDrive.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(TapeDeviceDto.CHANGE_STATUS.class, tapeDrive.getStateInfo().getChangeStatus()))
                .setWasCreated(tapeDrive.getStateInfo().getChangeStatus().createIsPending())
                .setWasEdited(tapeDrive.getStateInfo().getChangeStatus().changeIsPending())
                .setWasDiscoveredOnce(!tapeDrive.getStateInfo().getChangeStatus().createIsPending())
                .setPreventModification(false)
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
                .setOperationStart(operation == null ? null : operation.getCreateTime())
                .setOperationStartRelative(operation == null ? 0L : RenderingUtils.msRelative(operation.getCreateTime(), now))
                .setProgress(operation == null ? 0 : operation.getProgressListener().getCurrentProgress());

        // Cartridge id and name are filled only when getOnlyOneByDevice returned a cartridge;
        // otherwise they stay unset.
        if (onlyOneCartridge != null)
        {
            dto.setTapeCartridgeId(onlyOneCartridge.getId());
            dto.setTapeCartridgeName(onlyOneCartridge.getName());
        }

        // Alert fields are copied only when the state info holds an alert. The title and
        // description are read again through getStateInfo().getAlert().
        if (alert != null)
        {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(tapeDrive.getStateInfo().getAlert().getTitle())
                    .setAlertDescription(tapeDrive.getStateInfo().getAlert().getDescription());
        }
        return dto;
    }

    //
    // utility methods
    //

    private TapeDrive getExistingDrive(Long id)
    {
        // Shared lookup for drive-targeted actions: it rejects an invalid id, then requires a
        // stored drive. Both checks run inside the callers' try blocks, so their errors reach
        // callers wrapped in TapeDeviceManagementException.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TapeDrive tapeDrive = gr.get(TapeDrive.class, id);
        ValidationUtils.assertNotNull(tapeDrive, "common.no.item");
        return tapeDrive;
    }
}
