/*
 * Remote API facade that turns tape library DTOs into service requests and entities back into
 * DTOs. create and update validate the incoming DTO, build a SaveTapeLibraryRequest subtype
 * through fillData, pass it to TapeLibraryService and, when the library's state calls for it,
 * follow with an attach request. The read methods run their entity lookups inside gr.readAndReturn
 * closures and combine each entity with its LockService status to fill the busy flags or lock
 * reasons. Any Throwable raised inside the try blocks is wrapped in the method's declared
 * exception type; validation failures happen before the try blocks and propagate unwrapped.
 */
package com.company.product.services.tape.device.library.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.TapeDriveDto;
import com.company.product.api.services.tape.device.dto.TapeSlotDto;
import com.company.product.api.services.tape.device.library.TapeLibraryManagement;
import com.company.product.api.services.tape.device.library.TapeLibraryManagementException;
import com.company.product.api.services.tape.device.library.dto.PhysicalTapeLibraryChangerDto;
import com.company.product.api.services.tape.device.library.dto.PhysicalTapeLibraryDriveDto;
import com.company.product.api.services.tape.device.library.dto.TapeLibraryDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryDriveInfoDto;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.CreateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.SaveTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.UpdateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(TapeLibraryManagement.class)
public class TapeLibraryFacade implements TapeLibraryManagement {

    protected @Autowired
    @Qualifier("AlerterTape")
    Alerter alerter;

    /**
     * Loads entities by id or by attribute, and runs the closures of the read methods through
     * readAndReturn.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Supplies lock reasons, which block updates and mark slots and drives as busy.
     */
    @Autowired
    private LockService lockService;
    @Autowired
    private TapeLibraryService tapeLibraryService;
    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Creates the library, then requests an attach using the desired values, and returns the new
     * id. The attach request carries the async flag and sends its errors to the alert target
     * rather than to this caller.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_TAPE_LIBRARY"})
    public Long create(TapeLibraryDto instance) throws TapeLibraryManagementException {
        // Must run before the next check, which dereferences the changer, as fillData also does.
        ValidationUtils.assertNotNull(instance.getChanger(), "common.error.empty.value", "instance.changer");
        ValidationUtils.assertNotEmpty(instance.getChanger().getDrives(), "common.error.empty.value", "instance.drives");
        try {

            CreateTapeLibraryRequest request = new CreateTapeLibraryRequest();
            // Copies the DTO's id as given; for a new library this is whatever id the client sent.
            fillData(instance, request);
            TapeLibrary tapeLibrary = tapeLibraryService.create(request);

            AttachTapeLibraryRequest attachRequest = new AttachTapeLibraryRequest();
            attachRequest.setTapeLibrary(tapeLibrary);
            attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
            attachRequest.setUseDesiredValues(true);

            tapeLibraryService.attach(attachRequest);

            return tapeLibrary.getId();
        } catch (Throwable t) {
            throw new TapeLibraryManagementException(t);
        }
    }

    /**
     * Returns the full DTO built by toDto, including the changer, its filtered drives and the lock
     * reasons.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_TAPE_LIBRARY"})
    public TapeLibraryDto getLibrary(Long libraryId) throws TapeLibraryManagementException {
        ValidationUtils.assertValidId(libraryId, "common.error.valid.id", "libraryId");
        try {
            // toDto runs inside the closure, so all of its entity navigation happens within the
            // same gr read call as the lookup.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, libraryId);
                    TapeLibraryDto dto = toDto(tapeLibrary);

                    // Unchecked cast: T is inferred from this method's TapeLibraryDto return type.
                    return (T) dto;
                }
            });
        } catch (Throwable t) {
            throw new TapeLibraryManagementException(t);
        }
    }

    /**
     * Updates an existing library and, depending on the resulting state, requests an attach.
     * Returns the id of the library returned by the service.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_TAPE_LIBRARY"})
    public Long update(TapeLibraryDto instance) throws TapeLibraryManagementException {

        ValidationUtils.assertNotNull(instance, "common.error.empty.value", "instance");
        ValidationUtils.assertValidId(instance.getId(), "common.error.valid.id", "instance.id");

        try {
            TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, instance.getId());

            // Any lock reason, of any kind, blocks the update. The TapeDeviceManagementException
            // thrown here is wrapped into TapeLibraryManagementException by the catch below.
            LockedStatus lockedStatus = lockService.getLockedStatus(tapeLibrary);

            if (lockedStatus.getLockReasons().size() > 0) {
                throw new TapeDeviceManagementException(Lang.get("common.prevent.modification"));
            }

            UpdateTapeLibraryRequest request = new UpdateTapeLibraryRequest();
            fillData(instance, request);
            // The state flags below are read from the entity the service returns, not from the one
            // loaded above.
            tapeLibrary = tapeLibraryService.update(request);
            StateInfo stateInfo = tapeLibrary.getStateInfo();

            // Example: an attached library whose update left changes gets attached again; a
            // detached, accessible library with changes gets no attach call; a library with no
            // changes and no pending create gets none either.
            boolean isCreate = stateInfo.getChangeStatus().createIsPending();
            boolean hasChangesAndAttached = stateInfo.getChangeStatus().hasChanges() && stateInfo.getAttached();
            boolean hasChangesAndInaccessible = stateInfo.getChangeStatus().hasChanges() && stateInfo.getState().isInaccessible();

            // Invoke the attach service if :
            // the library is new and should be attached
            // the library has pending changes and is inaccessible (failure case)
            // the library has pending changes and is attached
            if (isCreate || hasChangesAndInaccessible || hasChangesAndAttached) {
                AttachTapeLibraryRequest attachRequest = new AttachTapeLibraryRequest();
                attachRequest.setTapeLibrary(tapeLibrary);
                attachRequest.setUseDesiredValues(true);
                // Unlike create, this attach is marked as initiated by the user.
                attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                .setInitiator(AbstractRequest.INITIATOR.USER);

                tapeLibraryService.attach(attachRequest);
            }

            return tapeLibrary.getId();
        } catch (Throwable t) {
            throw new TapeLibraryManagementException(t);
        }
    }

    /**
     * Lists a library's slots with their busy flags. Slots are grouped by type, and within each
     * type they stay in index order.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_TAPE_LIBRARY"})
    public List<TapeSlotDto> getLibrarySlots(Long id) throws TapeDeviceManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, id);
                    // The query already sorts by index. The sort below on type is stable, because
                    // Collections.sort keeps equal elements in order. Example: slots (index 1,
                    // type Y), (2, X), (3, Y) with X ordered before Y come out as 2, 1, 3.
                    List<TapeLibrarySlot> slots = gr.getMultipleByAttribute(TapeLibrarySlot.class, Restriction.asc("index"), "library",
                            tapeLibrary);
                    Collections.sort(slots, Comparator.comparing(TapeLibrarySlot::getType));
                    List<TapeSlotDto> dtoList = slots.stream().map(slt -> {
                        LockedStatus lockedStatus = lockService.getLockedStatus(slt);
                        // A slot counts as busy if it holds a cartridge or has at least one lock
                        // reason.
                        boolean isBusy = slt.getInsertedCartridge() != null || lockedStatus.getLockReasons().size() > 0;
                        return new TapeSlotDto().setId(slt.getId())
                                .setSlotIndex(slt.getIndex())
                                .setBusy(isBusy)
                                .setSlotType(DtoHelperService.convertTo(ApiConstants.TAPE_SLOT_TYPE.class, slt.getType()));
                    }).collect(Collectors.toList());
                    return (T) dtoList;
                }
            });
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Lists drives in the order the library entity returns them, with only the index and busy flag
     * set. Unlike toDto, it does not filter drives by their desired flag. Failures are wrapped in
     * TapeDeviceManagementException.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_TAPE_LIBRARY"})
    public List<TapeDriveDto> getLibraryDrives(Long id) throws TapeDeviceManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, id);
                    List<TapeLibraryDrive> drives = tapeLibrary.getDrives();
                    return (T) drives.stream().map((dr) -> {
                        LockedStatus lockedStatus = lockService.getLockedStatus(dr);
                        // Same busy rule as for slots: an inserted cartridge or any lock reason.
                        boolean isBusy = dr.getInsertedCartridge() != null || lockedStatus.getLockReasons().size() > 0;
                        return new TapeDriveDto().setDriveIndex(dr.getIndex()).setBusy(isBusy);
                    }).collect(Collectors.toList());
                }
            });

        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Shared by create and update through the common SaveTapeLibraryRequest type. The changer's
     * uuid, device name and path are set both on the request itself and on the nested changer
     * info.
     */
    private void fillData(TapeLibraryDto instance, SaveTapeLibraryRequest request) {
        request.setId(instance.getId()).setUuid(instance.getChanger().getUuid())
                .setName(instance.getName()).setTransporterId(instance.getTransporterId())
                .setDeviceName(instance.getChanger().getDeviceName()).setPath(instance.getChanger().getPath())
                .setCompression(DtoHelperService.convertTo(TapeDevice.TAPE_COMPRESSION.class, instance.getCompression()))
                .setBlockSize(instance.getBlockSize()).setLocationId(instance.getLocationId())
                .setOfflineLocationId(instance.getOfflineLocationId()).setMediaPoolId(instance.getMediaPoolId());
        PhysicalTapeLibraryChangerInfoDto changer =
                new PhysicalTapeLibraryChangerInfoDto().setDeviceName(instance.getChanger().getDeviceName()).setUuid(instance.getChanger().getUuid()).setPath(instance.getChanger().getPath())
                        .setScsiAddress(instance.getChanger().getScsiAddress()).setSerialNumber(instance.getChanger().getSerialNumber());
        // Each drive DTO becomes a PhysicalTapeLibraryDriveInfoDto carrying its uuid, path, index,
        // device name, SCSI address and serial number.
        changer.setDrives(instance.getChanger().getDrives()
                .stream()
                .map(drive -> new PhysicalTapeLibraryDriveInfoDto().setUuid(drive.getUuid())
                        .setPath(drive.getPath()).setIndex(drive.getIndex()).setDeviceName(drive.getDeviceName())
                        .setScsiAddress(drive.getScsiAddress()).setSerialNumber(drive.getSerialNumber()))
                .collect(Collectors.toList()));
        request.setChanger(changer);
    }

    /**
     * Requires an assigned transporter, because its id and name are read without a null check, and
     * at least one changer, because get(0) throws on an empty list.
     */
    private TapeLibraryDto toDto(TapeLibrary tapeLibrary) {
        TapeLibraryDto dto = new TapeLibraryDto()
                .setId(tapeLibrary.getId())
                .setName(tapeLibrary.getName())
                .setCompression(DtoHelperService.convertTo(ApiConstants.TAPE_COMPRESSION.class, tapeLibrary.getTapeCompression()))
                .setBlockSize(tapeLibrary.getBlockSize())
                .setTransporterId(tapeLibrary.getAssignedTransporter().getId())
                .setTransporterName(tapeLibrary.getAssignedTransporter().getName())
                .setLocationId(CommonUtils.getId(tapeLibrary.getLocation()))
                .setLocationName(CommonUtils.getName(tapeLibrary.getLocation()))
                .setMediaPoolId(CommonUtils.getId(tapeLibrary.getDefaultMediaPool()))
                .setMediaPoolName(CommonUtils.getName(tapeLibrary.getDefaultMediaPool()))
                .setOfflineLocationId(CommonUtils.getId(tapeLibrary.getDefaultOfflineLocation()))
                .setOfflineLocationName(CommonUtils.getName(tapeLibrary.getDefaultOfflineLocation()));
        // Only the first changer is exposed; any further changers are ignored.
        TapeLibraryChanger changer = tapeLibrary.getChangers().get(0);
        PhysicalTapeLibraryChangerDto changerDto = new PhysicalTapeLibraryChangerDto()
                .setId(changer.getId())
                .setUuid(changer.getUuid())
                .setPath(changer.getPath())
                .setDeviceName(changer.getDeviceName())
                .setScsiAddress(changer.getAddress())
                .setSerialNumber(changer.getSerialNumber())
                .setDrives(tapeLibrary.getDrives().stream()
                        .filter(drive -> {
                            // With a pending change, the DTO shows the desired drive rows, that is
                            // the pending configuration; otherwise it shows the non-desired rows.
                            // Example: with CHANGE_PENDING, two non-desired and three desired
                            // drives, the DTO lists the three desired ones.
                            if (tapeLibrary.getStateInfo().getChangeStatus() == StateInfo.CHANGE_STATUS.CHANGE_PENDING) {
                                return drive.getDesired();
                            }
                            return !drive.getDesired();
                        })
                        .map(drive -> new PhysicalTapeLibraryDriveDto()
                                .setId(drive.getId())
                                .setUuid(drive.getUuid())
                                .setPath(drive.getPath())
                                .setIndex(drive.getIndex())
                                .setScsiAddress(drive.getAddress())
                                .setSerialNumber(drive.getSerialNumber()))
                        .collect(Collectors.toList()));
        dto.setChanger(changerDto);
        LockedStatus lockedStatus = lockService.getLockedStatus(tapeLibrary);
        // Converts the library's lock status into DTO lock reasons, so clients can see why an
        // update would be refused.
        dto.setLockReasons(dtoHelperService.getLockReasons(lockedStatus));
        return dto;
    }
}
