/*
 * Holds the lookups, state changes and write-target choice for stored tape cartridges. Most
 * updaters reattach the cartridge, set fields together with Updated, save with flush, and wrap any
 * failure in TapeCartridgeServiceException. Offline handling frees the library drive or slot
 * holding a cartridge before it leaves its device, and deletes cartridges that hold no backups and
 * belong to no pool. Choosing a write target builds an ordered candidate list, keeps the writable
 * ones, and locks the first whose exclusive lock is granted at once, so a busy cartridge is
 * skipped rather than waited for.
 */
package com.company.product.services.tape.cartridge.core;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeUnknownBackupsEvent;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeBusyException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The stored cartridges: finding them, keeping their state in line with what the devices report,
 * and choosing and locking the cartridge a tape job writes to.
 */
@Service
public class TapeCartridgeService {

    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private TapeBackupService tapeBackupService;
    @Autowired
    private BackupObjectService backupObjectService;

    public static boolean isLockedByTapeScanning(LockedStatus lockedStatus) {
        // True whenever scanning is among the reasons, even when other reasons are present as
        // well.
        return lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE);
    }

    // lookup

    public TapeCartridge getById(Long id) {
        return gr.get(TapeCartridge.class, id);
    }

    public TapeCartridge getExistingCartridge(Long id) {
        // The id is validated first and existence second; each failure goes through
        // ValidationUtils with its own message key.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TapeCartridge cartridge = gr.get(TapeCartridge.class, id);
        ValidationUtils.assertNotNull(cartridge, "common.no.item");
        return cartridge;
    }

    public TapeCartridge getByUuid(String uuid) {
        return gr.getSingleByAttribute(TapeCartridge.class, null, TapeCartridge.UUID_FIELD, uuid);
    }

    public TapeCartridge getByBarcode(String barcode) {
        return gr.getSingleByAttribute(TapeCartridge.class, null, TapeCartridge.BARCODE_FIELD, barcode);
    }

    public List<TapeCartridge> getByLocation(TapeLocation location) {
        return gr.getMultipleByAttribute(TapeCartridge.class, null, TapeCartridge.LOCATION_FIELD, location);
    }

    public List<TapeCartridge> getByMediaPool(TapeMediaPool mediaPool) {
        return gr.getMultipleByAttribute(TapeCartridge.class, null, TapeCartridge.MEDIA_POOL_FIELD, mediaPool);
    }

    public List<TapeCartridge> getByMediaPool(TapeMediaPool mediaPool, TapeCartridge.TAPE_CARTRIDGE_STATUS status) {
        // Both the pool and the status must match.
        return gr.getMultipleByAttribute(TapeCartridge.class, null, TapeCartridge.MEDIA_POOL_FIELD, mediaPool, TapeCartridge.STATUS_FIELD, status);
    }

    public int countCartridges(TapeDevice device) {
        return gr.getInstanceCount(TapeCartridge.class, null, TapeCartridge.DEVICE_FIELD, device);
    }

    public int countCartridges(TapeMediaPool mediaPool) {
        return gr.getInstanceCount(TapeCartridge.class, null, TapeCartridge.MEDIA_POOL_FIELD, mediaPool);
    }

    /**
     * The cartridge in a standalone drive, or null when the drive is empty.
     */
    public TapeCartridge getOnlyOneByDevice(TapeDevice device) {
        // When more than one non-offline cartridge points at the device, the one with the lowest
        // id is returned.
        return getInDevice(device).stream().findFirst().orElse(null);
    }

    /**
     * The cartridge a standalone drive or a library drive holds, or null.
     */
    @Transactional(readOnly = true)
    public TapeCartridge getInsertedCartridgeInDrive(Drive drive) {
        // Unproxied so that instanceof sees the real class. A library drive answers from its
        // insertedCartridge field, and any other drive from the device query.
        Object container = Hibernate.unproxy(gr.reattach(drive));
        if (container instanceof TapeLibraryDrive) {
            return (TapeCartridge) Hibernate.unproxy(((TapeLibraryDrive) container).getInsertedCartridge());
        }
        return getOnlyOneByDevice((TapeDevice) container);
    }

    private List<TapeCartridge> getInDevice(TapeDevice device) {
        // Sorted by ascending id, and offline cartridges are left out even when they still
        // reference the device.
        return gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"), TapeCartridge.DEVICE_FIELD, device).stream()
                .filter(cartridge -> TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != cartridge.getStatus())
                .collect(Collectors.toList());
    }

    /**
     * A cartridge is told apart from others by its uuid or, before it is initialized, its barcode.
     */
    public boolean canIdentify(TapeCartridge cartridge) {
        return cartridge.getUuid() != null || cartridge.getBarcode() != null;
    }

    public PluginTapeCartridgeIdentifier getPluginTapeCartridgeIdentifier(TapeCartridge cartridge) {
        // Copies the four identity fields for the plugin as they are, nulls included.
        return new PluginTapeCartridgeIdentifier()
                .setUuid(cartridge.getUuid())
                .setPreviousUuid(cartridge.getPreviousUuid())
                .setBarcode(cartridge.getBarcode())
                .setLabel(cartridge.getLabel());
    }

    // backups on cartridges

    /**
     * The cartridge holding the first part of the savepoint.
     */
    @Transactional(readOnly = true)
    public TapeCartridge getFirstCartridgeBySavepoint(Savepoint savepoint) {
        List<TapeBackup> parts = tapeBackupService.getSortedTapeBackupWithChain(savepoint, true, false);
        // The first element of the sorted chain is taken; an empty chain gives null.
        return parts.isEmpty() ? null : gr.reattach(parts.get(0).getTapeCartridge());
    }

    /**
     * The cartridge the backups of this one go on to: the one initialized with this one as its
     * previous cartridge.
     */
    public TapeCartridge getNextCartridge(TapeCartridge cartridge) {
        cartridge = gr.reattach(cartridge);
        // The chain is followed by previousUuid, so a cartridge without a uuid has no successor;
        // the next cartridge after uuid U1 is the one stored with previousUuid U1.
        if (cartridge == null || cartridge.getUuid() == null) {
            return null;
        }
        return gr.getSingleByAttribute(TapeCartridge.class, null, "previousUuid", cartridge.getUuid());
    }

    /**
     * The cartridge holding the last part of the newest savepoint of the backup object.
     */
    @Transactional(readOnly = true)
    public TapeCartridge getLastCartridgeByBo(BackupObject bo) {
        bo = gr.reattach(bo);
        // A missing object, or one without a savepoint, gives null.
        Savepoint last = bo == null ? null : bo.getLastSavepoint();
        if (last == null) {
            return null;
        }
        List<TapeBackup> parts = tapeBackupService.getSortedTapeBackupWithChain(last, true, false);
        // The last element of the sorted chain holds the savepoint's last part.
        return parts.isEmpty() ? null : gr.reattach(parts.get(parts.size() - 1).getTapeCartridge());
    }

    public Set<TapeCartridge> getListByBo(BackupObject bo) {
        // The LinkedHashSet keeps each cartridge once when several tape backups sit on it, in the
        // order first seen.
        return tapeBackupService.getListByBackupObject(bo).stream()
                .map(TapeBackup::getTapeCartridge)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    // state updates

    public TapeCartridge updateStatus(TapeCartridge cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS status) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            // Like the updaters below, any failure, including one from reattach, is wrapped in
            // TapeCartridgeServiceException.
            return gr.saveAndFlush(cartridge.setStatus(status).setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public TapeCartridge updateState(TapeCartridge cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE state) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            return gr.saveAndFlush(cartridge.setState(state).setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public TapeCartridge updateStateInfo(TapeCartridge cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            return gr.saveAndFlush(cartridge.setStateInfo(stateInfo).setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * An action failed: the cartridge is back online with the state of the failure.
     */
    public TapeCartridge updateOnFailedAction(TapeCartridge cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            return gr.saveAndFlush(cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE).setStateInfo(stateInfo)
                    .setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The cartridge got its own identity: it can take backups from now on.
     */
    public TapeCartridge updateOnSucceededInitialize(TapeCartridge cartridge, String uuid, String previousUuid, Integer blockSize) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            // An empty previous uuid is stored as null. Initializing also clears the free mark and
            // the overwritable date.
            cartridge.setUuid(uuid)
                    .setPreviousUuid(previousUuid == null || previousUuid.isEmpty() ? null : previousUuid)
                    .setBlockSize(blockSize)
                    .setContents(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP)
                    .setState(TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY)
                    .setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
                    .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setMarkedAsFreeDate(null)
                    .setOverwritableAfter(null)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public TapeCartridge updateOnFailedInitialize(TapeCartridge cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo, boolean writeProtected) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE).setStateInfo(stateInfo).setUpdated(DatetimeUtils.getCurrentDatetime());
            // writeProtected can only set readOnly; a false value never clears an earlier flag.
            if (writeProtected) {
                cartridge.setReadOnly(true);
            }
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A job wrote to the cartridge.
     */
    public TapeCartridge updateLastInfo(TapeCartridge cartridge, DateTime lastWritten, TapeCartridge.TAPE_CARTRIDGE_STATE state) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            // Writing always sets the contents to BACKUP, whatever they were before.
            cartridge.setLastWritten(lastWritten)
                    .setState(state)
                    .setContents(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A protected cartridge is never erased nor written to.
     */
    public TapeCartridge updateProtect(Long cartridgeId, boolean isProtected) throws TapeCartridgeServiceException {
        try {
            TapeCartridge cartridge = getById(cartridgeId);
            // The protection time is stored when protecting and cleared when unprotecting;
            // isWritable refuses any cartridge with a protected date.
            cartridge.setProtectedDate(isProtected ? DatetimeUtils.getCurrentDatetime() : null).setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public TapeCartridge updateMediapool(Long cartridgeId, TapeMediaPool mediaPool) throws TapeCartridgeServiceException {
        try {
            TapeCartridge cartridge = getById(cartridgeId);
            cartridge.setMediaPool(mediaPool).setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public TapeCartridge updatePreviousContainerVid(TapeCartridge cartridge, String containerVid) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            // Unlike the other updaters, this one leaves Updated untouched.
            return gr.saveAndFlush(cartridge.setPreviousContainerVid(containerVid));
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Every cartridge holding a savepoint of the backup object may be overwritten once all its
     * complete savepoints expired.
     */
    public void updateOverWritableByBo(BackupObject bo) throws TapeCartridgeServiceException {
        try {
            for (TapeCartridge cartridge : getListByBo(bo)) {
                cartridge = gr.reattach(cartridge);
                // The overwritable date is recomputed per cartridge by TapeBackupService and saved
                // without a flush.
                cartridge.setOverwritableAfter(tapeBackupService.getOverWritable(cartridge));
                gr.save(cartridge);
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A device was edited without a refresh: its online cartridges are where the device is now.
     */
    public void updateInfoOnEditDeviceWithoutRefresh(TapeDevice device) throws TapeCartridgeServiceException {
        try {
            device = gr.reattach(device);
            // Only cartridges that are not offline follow the device's new location.
            for (TapeCartridge cartridge : getInDevice(device)) {
                gr.save(cartridge.setLocation(device.getLocation()).setUpdated(DatetimeUtils.getCurrentDatetime()));
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The device no longer tells what it holds: its cartridges go offline, to the device's
     * default offline location.
     */
    public void updateCartridgesOnDeviceDetachedOrRemoved(TapeDevice device) throws TapeCartridgeServiceException {
        try {
            device = gr.reattach(device);
            TapeLocation offlineLocation = device.getDefaultOfflineLocation();
            // Every cartridge referencing the device, offline ones included, goes to the device's
            // default offline location; when that is null, markCartridgeAsOffline falls back to
            // the pool's location.
            for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, null, TapeCartridge.DEVICE_FIELD, device)) {
                markCartridgeAsOffline(cartridge, offlineLocation);
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The cartridge was taken out of its device. It goes to the location given, else to the
     * default offline location of its media pool; with neither it stays where it was.
     */
    public TapeCartridge markCartridgeAsOffline(TapeCartridge cartridge, TapeLocation location) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            // Released first, so no library drive or slot still points at a cartridge that has
            // left its device.
            releaseContainer(cartridge);
            // Example: with no location given and a pool whose offline location is L, the
            // cartridge goes to L; with no pool either, its location is left unchanged.
            TapeLocation offlineLocation = location != null ? location
                    : cartridge.getMediaPool() != null ? cartridge.getMediaPool().getDefaultOfflineLocation() : null;
            if (offlineLocation != null) {
                cartridge.setLocation(offlineLocation);
            }
            cartridge.setDevice(null)
                    .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A cartridge that holds no backups and belongs to no pool is forgotten when it leaves its
     * device; any other goes offline.
     */
    public void removeOrMarkAsOffline(TapeCartridge cartridge, TapeLocation location) throws TapeCartridgeServiceException {
        cartridge = gr.reattach(cartridge);
        // Kept when it has a pool or at least one tape backup.
        if (isKept(cartridge)) {
            markCartridgeAsOffline(cartridge, location);
        } else {
            remove(cartridge);
        }
    }

    private boolean isKept(TapeCartridge cartridge) throws TapeCartridgeServiceException {
        try {
            // Failures are wrapped here as well, so a count failure is reported the same way as an
            // update failure.
            return cartridge.getMediaPool() != null || tapeBackupService.countTapeBackup(cartridge) > 0;
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    private void remove(TapeCartridge cartridge) throws TapeCartridgeServiceException {
        try {
            releaseContainer(cartridge);
            gr.remove(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Takes the cartridge out of the library drive or slot that holds it.
     */
    private void releaseContainer(TapeCartridge cartridge) {
        // The drive and the slot are each cleared and flushed separately.
        if (cartridge.getLibraryDrive() != null) {
            cartridge.getLibraryDrive().setInsertedCartridge(null);
            gr.saveAndFlush(cartridge.getLibraryDrive());
        }
        if (cartridge.getLibrarySlot() != null) {
            cartridge.getLibrarySlot().setInsertedCartridge(null);
            gr.saveAndFlush(cartridge.getLibrarySlot());
        }
    }

    /**
     * Cartridges left without a device: those that can't be told apart from others, and hold
     * nothing known, are removed; the others are offline.
     */
    public void resolveNonDeviceRef() {
        try {
            for (TapeCartridge cartridge : gr.getMultipleByAttribute(TapeCartridge.class, null, TapeCartridge.DEVICE_FIELD, null)) {
                // Deleted only when the cartridge has neither uuid nor barcode and is not kept;
                // for example, a cartridge with a barcode but no pool and no backups only goes
                // offline.
                if (!canIdentify(cartridge) && !isKept(cartridge)) {
                    remove(cartridge);
                } else if (TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != cartridge.getStatus()) {
                    gr.save(cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE).setUpdated(DatetimeUtils.getCurrentDatetime()));
                }
            }
        } catch (Throwable t) {
            // Errors are logged rather than thrown, and because the catch is outside the loop, the
            // first failure leaves the remaining cartridges untouched.
            alerter.error(t);
        }
    }

    /**
     * Keeps one alarm telling how many cartridges in the devices were not scanned yet, so their
     * backups are unknown.
     */
    public void checkUnscannedCartridges() {
        try {
            // Counts cartridges with UNKNOWN contents that are not offline and are not cleaning
            // cartridges.
            int count = (int) gr.getMultipleByAttribute(TapeCartridge.class, null, "contents", TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN).stream()
                    .filter(cartridge -> TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != cartridge.getStatus() && !cartridge.isCleaningCartridge())
                    .count();
            // The alarm is raised while the count is above zero and dismissed once it reaches
            // zero, so it disappears after every cartridge has been scanned.
            if (count > 0) {
                alerter.alarmWarning(EventConstants.SOURCE.TAPE, new TapeCartridgeUnknownBackupsEvent(count));
            } else {
                alerter.dismissAlarmsWithName(TapeCartridgeUnknownBackupsEvent.class);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The scan read the backups on the cartridge: they are accounted as tape backups, and the
     * cartridge tells what it holds. Without a result (no uuid) the cartridge holds no backups of
     * ours.
     */
    public TapeCartridge updateOnScanFinished(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge,
                                              List<AbstractPluginBackupObject> backupObjects, boolean scanned) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            if (scanned && backupObjects != null) {
                for (AbstractPluginBackupObject backupObject : backupObjects) {
                    // Each backup object read is recorded against this cartridge, and the
                    // cartridge is reattached again afterwards before its fields change.
                    tapeBackupService.accountBackupObject(AccountTapeBackupObjectRequest.createRequest(backupObject, cartridge));
                }
                cartridge = gr.reattach(cartridge);
            }
            // hasBackups needs a completed scan that returned at least one backup object.
            boolean hasBackups = scanned && backupObjects != null && !backupObjects.isEmpty();
            TapeCartridge.TAPE_CARTRIDGE_CONTENTS contents;
            // Contents follow the barcode and the uuid, not the backups found: a cartridge with a
            // uuid and no backups is still BACKUP, with state BACKUP_EMPTY.
            if (isCleaningBarcode(cartridge.getBarcode())) {
                contents = TapeCartridge.TAPE_CARTRIDGE_CONTENTS.CLEANING;
            } else if (cartridge.getUuid() == null) {
                contents = TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY;
            } else {
                contents = TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP;
            }
            cartridge.setContents(contents)
                    .setType(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.CLEANING == contents ? TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING : TapeCartridge.TAPE_CARTRIDGE_TYPE.DATA)
                    .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            // A BACKUP_FULL state is kept. Other BACKUP cartridges become BACKUP or BACKUP_EMPTY,
            // and any non-BACKUP contents clear the state.
            if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP == contents && cartridge.getState() != TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL) {
                cartridge.setState(hasBackups ? TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP : TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY);
            } else if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP != contents) {
                cartridge.setState(null);
            }
            // An overwritable date is computed only when backups were found; otherwise it is
            // cleared.
            cartridge.setOverwritableAfter(hasBackups ? tapeBackupService.getOverWritable(cartridge) : null);
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public static boolean isCleaningBarcode(String barcode) {
        // Matches any configured prefix or suffix; a null barcode is never a cleaning barcode.
        return barcode != null
                && (TapeConstants.CLEANING_CARTRIDGE_BARCODE_PREFIX.stream().anyMatch(barcode::startsWith)
                || TapeConstants.CLEANING_CARTRIDGE_BARCODE_SUFFIX.stream().anyMatch(barcode::endsWith));
    }

    /**
     * The cartridge was erased: the tape backups on it are gone, and savepoints left without any
     * part are dropped from their backup objects.
     */
    public TapeCartridge eraseCartridge(TapeCartridge cartridge) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            for (TapeBackup tapeBackup : tapeBackupService.getListTapeBackupByTapeCartridges(cartridge)) {
                Savepoint savepoint = tapeBackup.getSavepoint();
                // Each tape backup is removed and flushed before the exists check, so that the
                // check no longer sees it.
                gr.removeAndFlush(tapeBackup);
                // A savepoint is dropped from its backup object only when no tape backup on any
                // cartridge still references it.
                if (!gr.exists(TapeBackup.class, TapeBackup.FIELD_SAVEPOINT, savepoint)) {
                    BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
                    // The backup object may already be gone, in which case there is nothing to
                    // drop.
                    if (bo != null) {
                        backupObjectService.removeSavepoints(bo, CollectionUtils.arl(savepoint.getUuid()));
                    }
                }
            }
            // Reattached again after the removals, before the cartridge itself is reset.
            cartridge = gr.reattach(cartridge);
            cartridge.setContents(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY)
                    .setState(null)
                    .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
                    .setLastWritten(null)
                    .setOverwritableAfter(null)
                    .setMarkedAsFreeDate(null)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erased", cartridge.toShortString());
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The cartridge was taken out of its standalone drive.
     */
    public TapeCartridge ejectCartridge(TapeCartridge cartridge) throws TapeCartridgeServiceException {
        cartridge = gr.reattach(cartridge);
        // Unproxied for the cast; with no device, markCartridgeAsOffline falls back to the pool's
        // offline location.
        TapeDevice device = (TapeDevice) Hibernate.unproxy(cartridge.getDevice());
        return markCartridgeAsOffline(cartridge, device == null ? null : device.getDefaultOfflineLocation());
    }

    // locking

    public LockContainer lockExclusive(TapeCartridge cartridge, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        // Bound to the thread. The container is returned whether or not the lock was granted, so
        // callers must check it themselves.
        return lockService.lock(CollectionUtils.arl(LockRequest.exclusive(cartridge, lockOwner, true, lockReason)), null);
    }

    public LockContainer lockExclusiveAndExceptionIfNotGranted(TapeCartridge cartridge, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason,
                                                               boolean bindToThread) throws TapeCartridgeBusyException {
        LockContainer locks = lockService.lock(CollectionUtils.arl(LockRequest.exclusive(cartridge, lockOwner, bindToThread, lockReason)), null);
        // If any lock in the container was not granted, the container is released before throwing
        // busy, so a refused caller holds nothing.
        if (!locks.areAllGranted()) {
            lockService.unlock(locks);
            throw new TapeCartridgeBusyException(Lang.get("services.tape.cartridge.is.busy", cartridge.getName()));
        }
        return locks;
    }

    /**
     * The exclusive lock of the cartridge when it is granted at once, else null.
     */
    public LockResult lockGrantedExclusive(TapeCartridge cartridge, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        // Not bound to the thread. A null or refused result is unlocked and reported as null.
        LockResult lockResult = lockService.lock(LockRequest.exclusive(cartridge, lockOwner, false, lockReason));
        if (lockResult == null || lockResult.notGranted()) {
            lockService.unlock(lockResult);
            return null;
        }
        return lockResult;
    }

    /**
     * Why the cartridge is locked, or null when it is not.
     */
    public LockingConstants.LOCK_REASON isLocked(TapeCartridge cartridge) {
        LockedStatus lockedStatus = lockService.getLockedStatus(cartridge);
        // When there are several reasons, only the first in the set's iteration order is returned.
        return lockedStatus.getLockReasons().isEmpty() ? null : lockedStatus.getLockReasons().iterator().next();
    }

    // choosing the cartridge a job writes to

    public boolean isOutsideTargetStorage(TapeCartridge cartridge, TargetTapeBackupStorage storage) {
        cartridge = gr.reattach(cartridge);
        Object target = Hibernate.unproxy(storage);
        // Only the type test uses the unproxied target; the ids compared are the pool's or the
        // device's, and a cartridge with no pool or no device is always outside.
        if (target instanceof TapeMediaPool) {
            return cartridge.getMediaPool() == null || !Objects.equals(cartridge.getMediaPool().getId(), storage.getId());
        }
        return cartridge.getDevice() == null || !Objects.equals(cartridge.getDevice().getId(), storage.getId());
    }

    /**
     * A job may go on writing to a cartridge that holds its backups and is not full, when the
     * cartridge is in a device and may be written to.
     */
    public boolean validToContinueWriteDataToPreviousCartridge(TapeCartridge cartridge) {
        cartridge = gr.reattach(cartridge);
        // Only state BACKUP qualifies; BACKUP_EMPTY and BACKUP_FULL cartridges do not.
        return cartridge != null
                && TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP == cartridge.getState()
                && isWritable(cartridge);
    }

    private static boolean isWritable(TapeCartridge cartridge) {
        // Writable means the cartridge is in a device, not offline, accessible and not in ERROR,
        // and is not a cleaning, read-only, protected or retired cartridge.
        return cartridge.getDevice() != null
                && TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != cartridge.getStatus()
                && cartridge.isAccessible()
                && TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR != cartridge.getStateInfo()
                && !cartridge.isCleaningCartridge()
                && !cartridge.isReadOnlyCartridge()
                && cartridge.getProtectedDate() == null
                && cartridge.getRetiredDate() == null;
    }

    /**
     * Locks a cartridge of the target that already holds backups and can take more, the most
     * recently written first; null when none can be had.
     */
    public LockResult selectAndLockCartridgeHasBackupState(TargetTapeBackupStorage storage, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        List<TapeCartridge> candidates = getCartridgesOf(storage).stream()
                .filter(cartridge -> TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP == cartridge.getState() && isWritable(cartridge))
                .sorted(Comparator.comparing(TapeCartridge::getLastWritten, Comparator.nullsFirst(Comparator.<DateTime>naturalOrder())).reversed())
                .collect(Collectors.toList());
        return lockFirst(candidates, lockOwner, lockReason);
    }

    /**
     * Locks a cartridge of the target that a job can start writing to from the beginning, or null
     * when none can be had.
     */
    public LockResult selectAndLockNewEmptyCartridge(TargetTapeBackupStorage storage, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason,
                                                     DateTime jobRunDatetime) {
        List<TapeCartridge> candidates = getCartridgesOf(storage);
        Object target = Hibernate.unproxy(storage);
        // When the pool automatically adds free tapes, cartridges without any pool are appended
        // after the pool's own, each group in id order.
        if (target instanceof TapeMediaPool && ((TapeMediaPool) target).getAutoAddFreeTapes()) {
            candidates.addAll(gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"), TapeCartridge.MEDIA_POOL_FIELD, null));
        }
        // The auto-erase setting is off when it is not set.
        boolean autoErase = settingsService.getBooleanValue(SettingsConstants.SYSTEM_TAPE_AUTO_ERASE_EXPIRED, false);
        return lockFirst(selectNewEmptyCartridges(candidates, jobRunDatetime, autoErase), lockOwner, lockReason);
    }

    /**
     * The cartridges a job can start a new tape with, best first: blank cartridges, then
     * initialized ones without backups, then those marked as free, then those whose backups all
     * expired before the run (only when expired cartridges are erased), the longest expired first.
     */
    public static List<TapeCartridge> selectNewEmptyCartridges(List<TapeCartridge> candidates, DateTime jobRunDatetime, boolean autoEraseExpired) {
        List<TapeCartridge> selected = new ArrayList<>();
        // Four passes, ranks 0 to 3, each appending its own rank's cartridges; rank -1 cartridges
        // are never chosen. The contains check stops a cartridge from being added twice.
        for (int rank = 0; rank < 4; rank++) {
            final int currentRank = rank;
            candidates.stream()
                    .filter(TapeCartridgeService::isWritable)
                    .filter(cartridge -> newTapeRank(cartridge, jobRunDatetime, autoEraseExpired) == currentRank)
                    .sorted(currentRank == 3
                            ? Comparator.comparing(TapeCartridge::getOverwritableAfter)
                            : Comparator.comparing(TapeCartridge::getId, Comparator.nullsLast(Comparator.<Long>naturalOrder())))
                    .filter(cartridge -> !selected.contains(cartridge))
                    .forEach(selected::add);
        }
        return selected;
    }

    private static int newTapeRank(TapeCartridge cartridge, DateTime jobRunDatetime, boolean autoEraseExpired) {
        // The order of the checks matters: an empty cartridge is rank 0 even when it is also
        // marked as free.
        if (cartridge.isEmpty()) {
            return 0;
        }
        if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.BACKUP == cartridge.getContents() && TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY == cartridge.getState()) {
            return 1;
        }
        if (cartridge.isMarkedAsFree()) {
            return 2;
        }
        // Example: overwritable after 1 March, a run on 2 March and auto-erase on gives rank 3;
        // with auto-erase off, or no run date, the rank is -1.
        if (autoEraseExpired && cartridge.hasBackups() && cartridge.getOverwritableAfter() != null
                && jobRunDatetime != null && cartridge.getOverwritableAfter().isBefore(jobRunDatetime)) {
            return 3;
        }
        return -1;
    }

    private List<TapeCartridge> getCartridgesOf(TargetTapeBackupStorage storage) {
        Object target = Hibernate.unproxy(storage);
        // A media pool target searches by pool, and any other target by device.
        String attribute = target instanceof TapeMediaPool ? TapeCartridge.MEDIA_POOL_FIELD : TapeCartridge.DEVICE_FIELD;
        // Copied into a new list so that selectAndLockNewEmptyCartridge can append cartridges
        // without a pool.
        return new ArrayList<>(gr.getMultipleByAttribute(TapeCartridge.class, Restriction.asc("id"), attribute, target));
    }

    private LockResult lockFirst(List<TapeCartridge> candidates, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        for (TapeCartridge candidate : candidates) {
            // Candidates are tried in order, and a refused lock is already released inside
            // lockGrantedExclusive; only the cartridge that is locked gets logged.
            LockResult lockResult = lockGrantedExclusive(candidate, lockOwner, lockReason);
            if (lockResult != null) {
                alerter.l7info(Options.prefixedBy(candidate), "services.tape.cartridge.selected", candidate.toShortString());
                return lockResult;
            }
        }
        return null;
    }
}
