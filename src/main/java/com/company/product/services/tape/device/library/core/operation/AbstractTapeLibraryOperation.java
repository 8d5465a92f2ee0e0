/*
 * Holds the steps that the library operations share, built on the stored library model and the
 * library plugin. Discovery asks the plugin what each slot and drive holds, then rewrites the
 * stored contents: it creates or drops slots, empties every reported container, fills it again
 * with the found or new cartridge, and takes the rest of the library's cartridges offline. A
 * cartridge move locks the slot and drive, registers and queues an Operation, marks the cartridge
 * MOVING, retries the plugin move, and then stores the new place. ensureInDrive builds on
 * moveCartridge to load a cartridge before drive work, and getPluginDriveService gives the plugin
 * drive service for that work.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.MoveCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeMovedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryExceptionProcessingService;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryPluginService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.AbstractMoveTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDrivesBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.AbstractTapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared library steps (discovery, detach, error info) for the library operations.
 */
public abstract class AbstractTapeLibraryOperation extends AbstractTapeDeviceOperation {

    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    protected com.company.product.services.tape.device.library.core.TapeLibraryService tapeLibraryService;
    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;
    @Autowired
    protected TapeLibraryPluginService tapeLibraryPluginService;
    @Autowired
    protected TapeLibraryExceptionProcessingService tapeLibraryExceptionProcessingService;

    /**
     * job, containers and cartridge may be null. The transporter is always taken from the library.
     */
    protected ErrorInfoResponse getErrorInfo(Throwable t, @N Job job, TapeLibrary library, @N TapeCartridgeContainer fromContainer,
                                             @N TapeCartridgeContainer toContainer, @N TapeCartridge cartridge, ErrorInfoRequest.ACTION action) {
        // The transporter is always taken from the library, so callers cannot pass a different
        // host.
        return tapeLibraryExceptionProcessingService.getErrorInfo(new ErrorInfoRequest(t, job, library, library.getAssignedTransporter(),
                fromContainer, toContainer, cartridge, action));
    }

    /**
     * The library no longer tells what it holds: its cartridges go offline. progressListener may be
     * null.
     */
    protected void detachTapeLibrary(TapeLibrary library, @N ProgressListener progressListener) throws Throwable {
        if (progressListener != null) {
            // Progress is reported at 30 before the cartridges are updated and at 100 after, and
            // it is skipped when no listener is given.
            progressListener.report(30);
        }
        tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(library);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.cartridges.offline", StringUtils.toString(library));
        if (progressListener != null) {
            progressListener.report(100);
        }
    }

    /**
     * Reads what the slots and drives hold and stores it: the slots the library reports, each
     * cartridge in the container it was found in, new cartridges added, the others of the library
     * offline. A partial refresh leaves out the drives that are in use.
     */
    protected void discoverTapeLibrary(TapeLibrary library, boolean isFullDiscover, ProgressListener progressListener) throws Throwable {
        library = gr.reattach(library);
        // The plugin service is looked up by library id; the two flags are passed as they stand.
        TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), false, true);
        progressListener.report(10);

        GetLibraryInfoResponse info = pluginService.getLibraryInfo();
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.get.library.info.response", StringUtils.toString(info));

        // The map keeps insertion order: reported slots first, in the plugin's order, then drives
        // by index. The later steps walk the containers in that order.
        Map<AbstractTapeLibraryCartridgeContainer, PluginTapeCartridge> reported = new LinkedHashMap<>();
        // A null slot list counts as empty, which then leaves the library with no slots except the
        // pending ones.
        for (PluginTapeLibrarySlot pluginSlot : info.getSlots() == null ? new ArrayList<PluginTapeLibrarySlot>() : info.getSlots()) {
            // Slots are matched by index and by kind, so the plugin's view decides which stored
            // slots exist.
            reported.put(getOrCreateSlot(library, pluginSlot), pluginSlot.getCartridge());
        }
        // The stored slots that the plugin did not report are removed before the drives are read.
        removeSlotsNotReported(library, reported.keySet());
        progressListener.report(40);

        // found collects the ids of cartridges that are accounted for; any cartridge of the
        // library not in it goes offline at the end.
        Set<Long> found = new HashSet<>();
        for (TapeLibraryDrive drive : tapeLibraryService.getDrives(library)) {
            // In a partial refresh, a locked drive is neither read nor emptied: its cartridge is
            // counted as found, so it stays in place and is not taken offline.
            if (!isFullDiscover && lockService.isLocked(drive)) {
                TapeCartridge inserted = tapeCartridgeService.getInsertedCartridgeInDrive(drive);
                if (inserted != null) {
                    found.add(inserted.getId());
                }
                continue;
            }
            // Each drive that was read is added to the same map as the slots, so slots and drives
            // are emptied and refilled by the same steps.
            reported.put(drive, tapeLibraryService.getDriveInfo(pluginService, library, drive, null).getCartridge());
        }
        progressListener.report(70);

        // every container is emptied first, so cartridges can change places
        for (AbstractTapeLibraryCartridgeContainer container : reported.keySet()) {
            // Locked drives that were skipped are not keys in the map, so their contents survive
            // this step.
            container.setInsertedCartridge(null);
            gr.saveAndFlush(container);
        }
        for (Map.Entry<AbstractTapeLibraryCartridgeContainer, PluginTapeCartridge> entry : reported.entrySet()) {
            PluginTapeCartridge pluginCartridge = entry.getValue();
            // Containers the plugin reports as empty stay empty after the step above.
            if (tapeCartridgeDiscoverService.isEmptyDrive(pluginCartridge)) {
                continue;
            }
            TapeCartridge cartridge = findCartridge(pluginCartridge);
            // An unknown cartridge is created in the library; a known one is updated where it now
            // stays.
            cartridge = cartridge == null
                    ? tapeCartridgeDiscoverService.createNewInTapeDrive(library, pluginCartridge)
                    : tapeCartridgeDiscoverService.updateCartridgeByStayInTapeDrive(cartridge, library, pluginCartridge);
            // The container is reattached before it is filled, since it was saved once already
            // while being emptied.
            AbstractTapeLibraryCartridgeContainer container = gr.reattach(entry.getKey());
            container.setInsertedCartridge(cartridge);
            gr.saveAndFlush(container);
            found.add(cartridge.getId());
        }

        library = gr.reattach(library);
        // Only cartridges whose device is this library are checked. If cartridges 1, 2 and 3
        // belong to it and 1 and 3 were found, only 2 goes to the library's default offline
        // location.
        for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, null, TapeCartridge.DEVICE_FIELD, library)) {
            if (!found.contains(cartridge.getId())) {
                tapeCartridgeService.markCartridgeAsOffline(cartridge, library.getDefaultOfflineLocation());
            }
        }
        progressListener.report(100);
        // The count logged includes the cartridges kept in locked drives.
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.finished", found.size());
    }

    /**
     * The stored cartridge with the uuid, or with the barcode when the cartridge has no uuid or an
     * empty one.
     */
    private TapeCartridge findCartridge(PluginTapeCartridge pluginCartridge) {
        String uuid = pluginCartridge.getIdentifier().getUuid();
        String barcode = pluginCartridge.getIdentifier().getBarcode();
        // A non-empty uuid decides on its own: when no stored cartridge has that uuid, the barcode
        // is not tried.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(uuid)) {
            return tapeCartridgeService.getByUuid(uuid);
        }
        // With an empty uuid and a null barcode, the cartridge counts as new.
        return barcode == null ? null : tapeCartridgeService.getByBarcode(barcode);
    }

    /**
     * Moves the cartridge of the slot into the drive (load) or the other way, through the changer,
     * and stores its new place. The cartridge keeps its status; a failure is raised as a move
     * failure carrying the alarm to report.
     */
    protected TapeCartridge moveCartridge(TapeLibrary library, TapeCartridge cartridge, TapeLibrarySlot slot, TapeLibraryDrive drive,
                                          boolean load, AbstractMoveTapeCartridgeRequest request) throws TapeLibraryServiceException {
        // load means slot to drive; unload means drive to slot. from and to are used for logging,
        // the operation's properties and the stored move.
        AbstractTapeLibraryCartridgeContainer from = load ? slot : drive;
        AbstractTapeLibraryCartridgeContainer to = load ? drive : slot;
        // The status before the move is kept so that it can be restored both after a success and
        // after a failure.
        TapeCartridge.TAPE_CARTRIDGE_STATUS status = cartridge.getStatus();
        LockContainer locks = null;
        Operation operation = null;
        try {
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.move.start", from.getName(), to.getName(), load);
            if (!request.isSkipLocking()) {
                LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.move.lock.owner"));
                LockingConstants.LOCK_REASON lockReason = load ? LockingConstants.LOCK_REASON.LOAD_TAPE_CARTRIDGE : LockingConstants.LOCK_REASON.UNLOAD_TAPE_CARTRIDGE;
                // Both the slot and the drive are locked exclusively, with a reason that depends
                // on the direction, unless the request asks to skip locking.
                locks = lockService.lock(CollectionUtils.arl(LockRequest.exclusive(slot, lockOwner, request.isBindToThread(), lockReason),
                        LockRequest.exclusive(drive, lockOwner, request.isBindToThread(), lockReason)), null);
                // Fails here unless the locks were granted, before the cartridge's status is
                // changed.
                LockUtils.assertLocked(locks);
            }
            operation = new Operation(Lang.get("services.tape.cartridge.move.operation", CommonUtils.getNoneOnEmptyName(cartridge)), getProgressListener());
            operation.addProperty("moveFromVid", InventoryTypeService.toVid(from));
            operation.addProperty("moveToVid", InventoryTypeService.toVid(to));
            // The operation is registered under the cartridge's vid and queued on the library; the
            // finally block dequeues it.
            operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);
            tapeLibraryOperationService.queueOperation(library, operation);
            // The cartridge shows MOVING only while the plugin moves it.
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING);

            MoveCartridgeRequest moveRequest = new MoveCartridgeRequest(tapeLibraryPluginService.getPluginTapeLibrarySlot(slot),
                    tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive), load);
            // With retry on and a maximum of 3, the plugin is called up to 3 times with a wait of
            // getRetryTime between calls. With retry off, or a maximum of 0 or 1, a single failure
            // ends the move.
            int attempts = request.isRetry() ? request.getMaxRetry() : 1;
            for (int attempt = 1; ; attempt++) {
                try {
                    tapeLibraryPluginService.getPluginTapeLibraryService(library.getId()).moveCartridge(moveRequest);
                    break;
                } catch (Throwable t) {
                    // A stopped operation ends the retries at once and rethrows the last failure.
                    if (attempt >= attempts || operation.isStopped()) {
                        throw t;
                    }
                    alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.move.retry", attempt, Utils.getMessage(t));
                    Thread.sleep(request.getRetryTime());
                }
            }

            // The stored contents change only after the plugin move succeeds: the source is
            // emptied first, then the target gets the cartridge.
            from = gr.reattach(from);
            from.setInsertedCartridge(null);
            gr.saveAndFlush(from);
            to = gr.reattach(to);
            to.setInsertedCartridge(gr.reattach(cartridge));
            gr.saveAndFlush(to);
            // The source's vid is stored as the cartridge's previous container, and the status
            // from before the move is restored.
            cartridge = tapeCartridgeService.updatePreviousContainerVid(cartridge, InventoryTypeService.toVid(from));
            cartridge = tapeCartridgeService.updateStatus(cartridge, status);
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeCartridgeMovedEvent(cartridge, getUserName(), load, to.getName()));
            return cartridge;
        } catch (Throwable t) {
            // When the plugin fails, the stored slot and drive keep their old contents.
            alerter.error(t);
            try {
                // A failure while restoring the status is logged only, so the move failure is
                // still what gets raised.
                tapeCartridgeService.updateStatus(cartridge, status);
            } catch (Throwable e) {
                alerter.error(e);
            }
            // Without an error action on the request, the error is treated as a MOVE.
            ErrorInfoRequest.ACTION action = request.getErrorAction() != null ? request.getErrorAction() : ErrorInfoRequest.ACTION.MOVE;
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, from, to, cartridge, action);
            throw new TapeLibraryServiceException(new TapeLibraryMoveCartridgeException(t, response.getAlert(), response.getAlarm()));
        } finally {
            if (operation != null) {
                // The operation is dequeued only if it was created, since the lock step can fail
                // before that.
                tapeLibraryOperationService.dequeueOperation(library, operation);
            }
            lockService.unlock(locks);
        }
    }

    /**
     * The drive holding the cartridge; a cartridge in a slot is loaded into the empty drive with
     * the lowest index first.
     */
    protected TapeLibraryDrive ensureInDrive(TapeLibrary library, TapeCartridge cartridge, ErrorInfoRequest.ACTION action) throws TapeLibraryServiceException {
        // A cartridge already in a drive is used where it is, with no move.
        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
        if (drive != null) {
            return drive;
        }
        List<TapeLibraryDrive> emptyDrives = tapeLibraryService.getEmptyDrives(library);
        TapeLibrarySlot slot = gr.reattach(cartridge).getLibrarySlot();
        // A cartridge that is in no slot also ends in the drives-busy failure, because there is
        // nothing to load it from.
        if (emptyDrives.isEmpty() || slot == null) {
            throw new TapeLibraryServiceException(new TapeLibraryDrivesBusyException(Lang.get("services.tape.reason.drive.busy")));
        }
        // getEmptyDrives is sorted by index, so the first entry is the free drive with the lowest
        // index.
        drive = emptyDrives.get(0);
        // The load request carries the drive's index and the caller's action, so a failed load
        // reports that action.
        moveCartridge(library, cartridge, slot, drive, true, LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(), action));
        // The drive is reattached so the caller sees it holding the cartridge.
        return gr.reattach(drive);
    }

    /**
     * The plugin service of one drive of the library, for what is done to the cartridge in it.
     */
    protected com.company.product.api.plugin.features.tape.drive.TapeDriveService getPluginDriveService(TapeLibrary library, TapeLibraryDrive drive) throws Throwable {
        // Each drive service is built for one drive, reached through the library's transporter,
        // with the library's block size and its compression converted to the plugin's type.
        return tapeService.getPluginTapeService().getTapeDriveService(new GetTapeDriveServiceRequest()
                .setDrive(tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive))
                .setHostInfo(PluginDtoHelperService.toPluginType(library.getAssignedTransporter()))
                .setBlockSize(library.getBlockSize())
                .setCartridgeCompression(DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, library.getTapeCompression())));
    }

    protected String getUserName() {
        try {
            // When the logged user cannot be read, the event gets the localized "not available"
            // text instead of failing the move.
            return authenticationService.getLoggedUser().getName();
        } catch (Throwable t) {
            return Lang.get("common.na");
        }
    }

    private TapeLibrarySlot getOrCreateSlot(TapeLibrary library, PluginTapeLibrarySlot pluginSlot) {
        boolean mail = com.company.product.api.plugin.features.tape.TapeConstants.TAPE_SLOT_TYPE.MAIL == pluginSlot.getType();
        for (TapeLibrarySlot slot : getSlots(library)) {
            // Normal slots and mail slots are matched separately, so a normal slot 2 and a mail
            // slot 2 can both exist.
            if (Objects.equals(slot.getIndex(), pluginSlot.getIndex()) && (slot instanceof TapeLibraryMailSlot) == mail) {
                return slot;
            }
        }
        // A slot the plugin reports that is not stored yet is created with the reported index and
        // saved at once, so it has an id before it goes into the map.
        TapeLibrarySlot slot = mail ? new TapeLibraryMailSlot() : new TapeLibraryNormalSlot();
        slot.setIndex(pluginSlot.getIndex()).setLibrary(library);
        return gr.saveAndFlush(slot);
    }

    private void removeSlotsNotReported(TapeLibrary library, Set<AbstractTapeLibraryCartridgeContainer> reported) throws Exception {
        final Long libraryId = library.getId();
        // The library is loaded again by id inside a write unit, and the removal is saved there.
        gr.write(() -> {
            TapeLibrary localLibrary = gr.get(TapeLibrary.class, libraryId);
            // Pending slots are always kept. With stored slots 1 to 4 and slots 1 and 2 reported,
            // slots 3 and 4 are removed, and the library is saved only when something was removed.
            if (localLibrary.getSlots().removeIf(slot -> !Boolean.TRUE.equals(slot.getDesired()) && !reported.contains(slot))) {
                gr.saveAndFlush(localLibrary);
            }
        });
    }

    private List<TapeLibrarySlot> getSlots(TapeLibrary library) {
        List<TapeLibrarySlot> slots = gr.getMultipleByAttribute(TapeLibrarySlot.class, null, TapeLibrarySlot.LIBRARY_FIELD, library);
        // Pending slots are left out, so discovery never matches a reported slot to one of them.
        slots.removeIf(slot -> Boolean.TRUE.equals(slot.getDesired()));
        return slots;
    }
}
