/*
 * Creates, edits and rolls back tape library records, where each library keeps actual fields
 * alongside "desired" fields and desired child rows. create builds a library whose actual and
 * desired values match, with one changer and its drives taken from the request. It rejects the
 * request if the changer or any drive is already used on that transporter, then saves and emits an
 * added event. update takes an exclusive lock and checks whether transporter, changer or drives
 * change, which counts as critical; if so it replaces the desired changer, drive and slot rows. It
 * then either writes actual values directly while creation is pending, marks the change pending,
 * or applies the edit at once. rollback reverts pending edits and deletes desired child rows, and
 * both update and rollback release their lock in a finally block.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryDriveInfoDto;
import com.company.product.services.tape.core.event.TapeDeviceAddedEvent;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.CreateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.UpdateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * The persistence gateway gr, alerter, lock service and the tape services are not declared here,
 * so they come from the superclass.
 */
@Component
public class ManageTapeLibraryOperation extends AbstractTapeLibraryOperation {


    /**
     * Returns the instance returned by gr.save. Any failure, including the two in-use checks
     * below, is logged and rethrown wrapped in a new TapeLibraryServiceException, so even a
     * TapeLibraryServiceException reaches the caller wrapped.
     */
    public TapeLibrary create(CreateTapeLibraryRequest request) throws TapeLibraryServiceException {
        try {
            alerter.l7info("services.tape.library.create.request", request.toString());

            // A new library starts as CREATE_PENDING, not attached and at progress 0; update later
            // checks createIsPending to decide whether it may overwrite actual values directly.
            StateInfo stateInfo = new StateInfo()
                    .setStatus(StateInfo.STATUS.NONE)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                    .setState(Stateful.STATE.OK)
                    .setAttached(false)
                    .setProgress(0);
            // The host is loaded once and used both as actual and desired transporter and as the
            // scope of the in-use checks.
            final TransporterHost transporterHost = gr.get(TransporterHost.class, request.getTransporterId());

            // Each actual field is paired with its desired counterpart set to the same request
            // value, so a new library starts with no pending difference; block size has no desired
            // counterpart.
            TapeLibrary tapeLibrary = ((TapeLibrary) new TapeLibrary()
                    .setName(request.getName())
                    .setNameDesired(request.getName())

                    .setUuid(request.getUuid())
                    .setUuidDesired(request.getUuid())

                    .setDeviceName(request.getDeviceName())
                    .setDeviceNameDesired(request.getDeviceName())

                    .setPath(request.getPath())
                    .setPathDesired(request.getPath())

                    .setTapeCompression(request.getCompression())
                    .setCompressionDesired(request.getCompression())

                    .setBlockSize(request.getBlockSize())

                    .setAssignedTransporter(transporterHost)
                    .setAssignedTransporterDesired(transporterHost)

                    .setLocation(this.tapeLocationService.load(request.getLocationId()))
                    .setLocationDesired(this.tapeLocationService.load(request.getLocationId()))

                    .setDefaultOfflineLocation(this.tapeLocationService.load(request.getOfflineLocationId()))
                    .setDefaultOfflineLocationDesired(this.tapeLocationService.load(request.getOfflineLocationId()))

                    .setDefaultMediaPool(this.tapeMediaPoolService.load(request.getMediaPoolId()))
                    .setDefaultMediaPoolDesired(this.tapeMediaPoolService.load(request.getMediaPoolId()))

                    .setStateInfo(stateInfo)
                    .setAdded(new DateTime())
                    .setUpdated(new DateTime())
            );

            // check if changer is used by other library
            if (this.tapeLibraryService.isUsedChangersByTransporter(request.getChanger().getPath(), transporterHost)) {
                // Only the single changer path from the request is checked, and the check runs
                // before any save call.
                throw new TapeLibraryServiceException("Some changers have used by other library");
            }

            PhysicalTapeLibraryChangerInfoDto changer = request.getChanger();

            // A library is built with exactly one changer; update later reads it back as
            // getChangers().get(0).
            List<TapeLibraryChanger> changers = new ArrayList<>();

            changers.add(new TapeLibraryChanger()
                    .setLibrary(tapeLibrary)
                    .setDeviceName(changer.getDeviceName())
                    .setUuid(changer.getUuid())
                    .setPath(changer.getPath())
                    .setAddress(changer.getScsiAddress())
                    .setSerialNumber(changer.getSerialNumber()));

            tapeLibrary.setChangers(changers);

            // check drives is used by other library
            boolean isDrivesUsed = this.tapeLibraryService.isUsedDrivesByTransporter(changer.getDrives().stream().map(PhysicalTapeLibraryDriveInfoDto::getPath).collect(Collectors.toList()), transporterHost);
            // All drive paths are checked in one call, so a single drive in use rejects the whole
            // request.
            if (isDrivesUsed) {
                throw new TapeLibraryServiceException("some drives are used by other library");
            }

            // Each drive keeps the index from the request; update sorts both drive lists by this
            // index when comparing them.
            List<TapeLibraryDrive> drives = new ArrayList<>(changer.getDrives().size());
            for (PhysicalTapeLibraryDriveInfoDto item : changer.getDrives()) {
                drives.add(
                        new TapeLibraryDrive()
                                .setLibrary(tapeLibrary)
                                .setUuid(item.getUuid())
                                .setPath(item.getPath())
                                .setIndex(item.getIndex())
                                .setDeviceName(item.getDeviceName())
                                .setAddress(item.getScsiAddress())
                                .setSerialNumber(item.getSerialNumber())
                );
            }

            tapeLibrary.setDrives(drives);

            // The returned instance replaces the local reference so the event and the return value
            // use the saved object; state info is saved separately afterwards.
            tapeLibrary = this.gr.save(tapeLibrary);
            this.gr.save(tapeLibrary.getStateInfo());

            // The event records the name of the currently logged-in user.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDeviceAddedEvent(tapeLibrary, authenticationService.getLoggedUser().getName()));
            return tapeLibrary;
        } catch (Throwable t) {
            alerter.error(t);
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Returns the saved library. Loading and reading the id happen before the try block, so an
     * exception there propagates unwrapped and is neither logged nor followed by an unlock.
     */
    public TapeLibrary update(UpdateTapeLibraryRequest request) throws TapeLibraryServiceException {
        alerter.l7info("services.tape.library.update.request", request.toString());

        // Stays null until the lock call returns; the catch uses this to recognise lock failures,
        // and finally passes it to unlock.
        LockContainer finalLocks = null;

        TapeLibrary tapeLibrary = this.gr.get(TapeLibrary.class, request.getId());

        final long libraryId = tapeLibrary.getId();

        try {
            // Exclusive lock with the edit reason; assertLocked throws if the lock was not
            // granted, which sends control to the catch.
            finalLocks = tapeLibraryOperationService.lockExclusive(tapeLibrary, tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.update.lock.owner")), LockingConstants.LOCK_REASON.EDIT_TAPE_DEVICE);
            LockUtils.assertLocked(finalLocks);

            // reattach after getting lock
            tapeLibrary = this.gr.reattach(tapeLibrary);

            // The critical check runs in a read closure against a copy fetched by id. It returns
            // true if the transporter id differs, the first changer path differs or the drive
            // counts differ. Otherwise it returns true if, after both lists are sorted by index,
            // any pair differs in uuid, path or index. Example: existing drives at indexes 0 and
            // 1, request drives listed as 1 then 0 with matching uuids and paths, are equal after
            // sorting and not critical.
            boolean areCriticalChanges = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    TapeLibrary library = ManageTapeLibraryOperation.this.gr.get(TapeLibrary.class, libraryId);
                    if (!library.getAssignedTransporter().getId().equals(request.getTransporterId())) {
                        return (T) Boolean.TRUE;
                    } else if (!library.getChangers().get(0).getPath().equals(request.getChanger().getPath())) {
                        return (T) Boolean.TRUE;
                    } else if (library.getDrives().size() != request.getChanger().getDrives().size()) {
                        return (T) Boolean.TRUE;
                    } else {
                        // check all drives
                        List<TapeLibraryDrive> existingDrives = library.getDrives();
                        existingDrives.sort(Comparator.comparing(TapeLibraryDrive::getIndex));
                        List<PhysicalTapeLibraryDriveInfoDto> desiredDrives = request.getChanger().getDrives();
                        // Sorting mutates the request's own drive list, so the desired drives
                        // built later are also created in index order.
                        desiredDrives.sort(Comparator.comparing(PhysicalTapeLibraryDriveInfoDto::getIndex));

                        // The sizes were already found equal, so index i is valid in both lists.
                        for (int i = 0; i < existingDrives.size(); i++) {
                            TapeLibraryDrive existedDrive = existingDrives.get(i);
                            PhysicalTapeLibraryDriveInfoDto desiredDrive = desiredDrives.get(i);
                            if (!existedDrive.getUuid().equals(desiredDrive.getUuid())
                                    || !existedDrive.getPath().equals(desiredDrive.getPath())
                                    || !existedDrive.getIndex().equals(desiredDrive.getIndex())) {
                                return (T) Boolean.TRUE;
                            }
                        }

                        return (T) Boolean.FALSE;
                    }
                }
            });

            // Critical path: every existing desired changer, drive and slot row of the library is
            // deleted, then a new desired changer and desired drives are saved from the request;
            // no new desired slots are created here.
            if (areCriticalChanges) {
                // rollback other desired changes
                tapeLibrary = this.gr.writeAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        List<TapeLibraryChanger> changers = ManageTapeLibraryOperation.this.gr.getMultipleByAttribute(TapeLibraryChanger.class, Restriction.withAlias(new String[]{"library"}), "library.id", libraryId, TapeLibraryChanger.DESIRED_FIELD, true);
                        // Each found row is unlinked from the library, and drives and slots also
                        // drop their inserted cartridge, before removal. Only non-empty lists are
                        // removed, and the closure returns the library fetched again by id.
                        changers.forEach(changer -> changer.setLibrary(null));

                        List<TapeLibraryDrive> drives = ManageTapeLibraryOperation.this.gr.getMultipleByAttribute(TapeLibraryDrive.class, Restriction.withAlias(new String[]{"library"}), "library.id", libraryId, "desired", true);
                        drives.forEach(drive -> {
                            drive.setLibrary(null);
                            drive.setInsertedCartridge(null);
                        });

                        List<TapeLibrarySlot> slots = ManageTapeLibraryOperation.this.gr.getMultipleByAttribute(TapeLibrarySlot.class, Restriction.withAlias(new String[]{"library"}), "library.id", libraryId, "desired", true);
                        slots.forEach(slot -> {
                            slot.setLibrary(null);
                            slot.setInsertedCartridge(null);
                        });

                        if (changers.size() > 0) {
                            ManageTapeLibraryOperation.this.gr.removeAndFlush(changers);
                        }

                        if (drives.size() > 0) {
                            ManageTapeLibraryOperation.this.gr.removeAndFlush(drives);
                        }

                        if (slots.size() > 0) {
                            ManageTapeLibraryOperation.this.gr.removeAndFlush(slots);
                        }

                        return (T) ManageTapeLibraryOperation.this.gr.get(TapeLibrary.class, libraryId);
                    }
                });

                // The new changer is marked desired, so the actual changer stays in place until
                // the edit is applied.
                TapeLibraryChanger desiredChanger = new TapeLibraryChanger()
                        .setLibrary(tapeLibrary)
                        .setUuid(request.getChanger().getUuid())
                        .setPath(request.getChanger().getPath())
                        .setDeviceName(request.getChanger().getDeviceName())
                        .setAddress(request.getChanger().getScsiAddress())
                        .setSerialNumber(request.getChanger().getSerialNumber())
                        .setDesired(true);

                gr.save(desiredChanger);

                // Reattached after each save so the library reference reflects the newly saved
                // child rows.
                tapeLibrary = gr.reattach(tapeLibrary);

                final TapeLibrary finalTl2 = tapeLibrary;
                List<TapeLibraryDrive> desiredDrives = request.getChanger().getDrives()
                        .stream()
                        .<TapeLibraryDrive>map(desiredDrive -> new TapeLibraryDrive()
                                .setLibrary(finalTl2)
                                .setUuid(desiredDrive.getUuid())
                                .setPath(desiredDrive.getPath())
                                .setIndex(desiredDrive.getIndex())
                                .setDeviceName(desiredDrive.getDeviceName())
                                .setAddress(desiredDrive.getScsiAddress())
                                .setSerialNumber(desiredDrive.getSerialNumber())
                                .setDesired(true))
                        .collect(Collectors.toList());

                gr.save(desiredDrives);

                tapeLibrary = gr.reattach(tapeLibrary);
            }

            // common desired
            tapeLibrary.setNameDesired(request.getName())
                    .setAssignedTransporterDesired(gr.get(TransporterHost.class, request.getTransporterId()))
                    .setUuidDesired(request.getUuid())
                    .setPathDesired(request.getPath())
                    .setDeviceNameDesired(request.getDeviceName())
                    .setCompressionDesired(request.getCompression())
                    .setLocationDesired(tapeLocationService.load(request.getLocationId()))
                    .setDefaultOfflineLocationDesired(tapeLocationService.load(request.getOfflineLocationId()))
                    .setDefaultMediaPoolDesired(tapeMediaPoolService.load(request.getMediaPoolId()));

            // common actual
            tapeLibrary.setName(request.getName());


            // if main create operation is not finished
            if (tapeLibrary.getStateInfo().getChangeStatus().createIsPending()) {

                // Reached only while creation is still pending. The desired fields were already
                // set from the request above, and the actual name is set on every path. Here the
                // actual values are overwritten directly: the existing changer is updated in place
                // and becomes the only changer.
                final TapeLibraryChanger tapeLibraryChanger = this.tapeLibraryService.getChanger(tapeLibrary);
                tapeLibraryChanger.setUuid(request.getChanger().getUuid())
                        .setPath(request.getChanger().getPath())
                        .setAddress(request.getChanger().getScsiAddress())
                        .setSerialNumber(request.getChanger().getSerialNumber());

                tapeLibrary.setChangers(null);
                tapeLibrary.setChangers(Arrays.asList(tapeLibraryChanger));

                // In a separate write, each current drive of the library, reloaded by request id,
                // drops its inserted cartridge and is saved before the drive list is replaced.
                gr.write(() -> {
                    TapeLibrary localTapeLibrary = gr.get(TapeLibrary.class, request.getId());
                    List<TapeLibraryDrive> drives = localTapeLibrary.getDrives();
                    drives.forEach(tapeLibraryDrive -> tapeLibraryDrive.setInsertedCartridge(null));
                    gr.save(localTapeLibrary);
                });

                tapeLibrary = gr.reattach(tapeLibrary);

                // The drive list is replaced with new drives built from the request and marked
                // desired.
                tapeLibrary.setDrives(null);
                tapeLibrary.setDrives(request.getChanger().getDrives()
                        .stream()
                        .<TapeLibraryDrive>map(desiredDrive -> new TapeLibraryDrive()
                                .setUuid(desiredDrive.getUuid())
                                .setPath(desiredDrive.getPath())
                                .setIndex(desiredDrive.getIndex())
                                .setDeviceName(desiredDrive.getDeviceName())
                                .setAddress(desiredDrive.getScsiAddress())
                                .setSerialNumber(desiredDrive.getSerialNumber())
                                .setDesired(true))
                        .collect(Collectors.toList()));

                // The slot collection is cleared, and every slot row of the library is removed
                // without a desired filter.
                tapeLibrary.setSlots(null);
                gr.removeByAttribute(TapeLibrarySlot.class, null, "library", tapeLibrary);

                // Actual fields are copied from the request, matching the desired values set
                // above.
                tapeLibrary
                        .setName(request.getName())
                        .setUuid(request.getUuid())
                        .setPath(request.getPath())
                        .setDeviceName(request.getDeviceName())
                        .setAssignedTransporter(gr.get(TransporterHost.class, request.getTransporterId()))
                        .setLocation(tapeLocationService.load(request.getLocationId()))
                        .setDefaultOfflineLocation(tapeLocationService.load(request.getOfflineLocationId()))
                        .setDefaultMediaPool(tapeMediaPoolService.load(request.getMediaPoolId()));
            } else {

                // Creation finished: a critical change only moves the status to CHANGE_PENDING and
                // leaves the desired rows to be applied later. A non-critical change is applied at
                // once with applyEditChanges, and the cartridge service is told about the edit.
                if (areCriticalChanges) {
                    tapeLibrary.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    tapeLibrary.applyEditChanges();

                    // notify to refresh library's cartridges (desired) list state
                    tapeCartridgeService.updateInfoOnEditDeviceWithoutRefresh(tapeLibrary);
                }
            }

            // On every path the update time is set and the alert is cleared, then the library and
            // its state info are saved separately.
            tapeLibrary.setUpdated(DatetimeUtils.getCurrentDatetime());
            tapeLibrary.getStateInfo().setAlert(null);
            tapeLibrary = gr.save(tapeLibrary);
            this.gr.save(tapeLibrary.getStateInfo());

            return tapeLibrary;
        } catch (Throwable t) {
            alerter.error(t);
            // cannotLock holds only when no granted lock exists and the throwable is a
            // LockServiceException; that case becomes a "device is busy" message with the library
            // name, and anything else is wrapped.
            boolean cannotLock = (finalLocks == null || finalLocks.notGranted()) && t instanceof LockServiceException;
            if (cannotLock) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.device.is.busy", new Object[]{tapeLibrary.getName()}));
            } else {
                throw new TapeLibraryServiceException(t);
            }
        } finally {
            // Runs on every exit; finalLocks may still be null here.
            this.lockService.unlock(finalLocks);
        }
    }



    /**
     * Reverts the pending edits of a library under a rollback lock. It returns without changes
     * when the status reports no changes, and the lock is still released in that case.
     */
    public void rollback(TapeLibrary tapeLibrary) throws TapeLibraryServiceException {

        LockContainer finalLocks = null;
        try {

            // Reattached before locking and again after the lock is granted, so the state check
            // below sees data read under the lock.
            tapeLibrary = gr.reattach(tapeLibrary);

            finalLocks = this.tapeLibraryOperationService.lockExclusive(tapeLibrary, tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.update.rollback.lock.owner")), LockingConstants.LOCK_REASON.ROLLBACK);
            LockUtils.assertLocked(finalLocks);

            tapeLibrary = gr.reattach(tapeLibrary);

            // The early return sits inside the try block, so the finally block still unlocks.
            if (!tapeLibrary.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }

            // After the library reverts its own desired fields, every changer, drive and slot row
            // of this library marked desired is deleted.
            tapeLibrary.rollbackEditChanges();

            gr.removeByAttribute(TapeLibraryChanger.class,
                    null,
                    TapeLibraryChanger.LIBRARY_FIELD,
                    tapeLibrary,
                    TapeLibraryChanger.DESIRED_FIELD,
                    true);

            gr.removeByAttribute(TapeLibraryDrive.class,
                    null,
                    "library",
                    tapeLibrary,
                    "desired",
                    true);

            gr.removeByAttribute(TapeLibrarySlot.class,
                    null,
                    "library",
                    tapeLibrary,
                    "desired",
                    true);

            // Reattached after the bulk removals so the library no longer holds the deleted rows.
            tapeLibrary = gr.reattach(tapeLibrary);

            // The status goes back to NONE only when creation is not pending, so a library still
            // being created keeps CREATE_PENDING, and a later update still overwrites its actual
            // values directly.
            if (!tapeLibrary.getStateInfo().getChangeStatus().createIsPending()) {
                tapeLibrary.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            // The library is flushed before the service sets its state to OK and the rollback is
            // logged.
            this.gr.saveAndFlush(tapeLibrary);
            this.tapeLibraryService.setState(tapeLibrary, Stateful.STATE.OK);
            alerter.l7info(Options.prefixedBy(tapeLibrary), "services.tape.library.update.rollback", StringUtils.toString(tapeLibrary));
        } catch (Throwable t) {
            alerter.error(t);
            throw new TapeLibraryServiceException(t);
        } finally {
            this.lockService.unlock(finalLocks);
        }
    }

}
