/*
 * Finds the tape device that a cartridge, container, savepoint, media pool or transporter host
 * belongs to, and picks the library or standalone-drive job integration for a device. It also
 * reads and writes device state through LockService and the device's state info. Entities pass
 * through reattach and Hibernate.unproxy before their associations are read or their type is
 * tested, because a lazy proxy of a base type fails instanceof against a subtype. The tenant
 * lifecycle methods call the drive service and then the library service, in that order. Removing a
 * tenant reuses the disable steps.
 */
package com.company.product.services.tape.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveJobServiceIntegration;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryJobServiceIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * What standalone drives and libraries have in common: the plugin's tape service, the device a
 * cartridge is in, the job integration of each kind of device and the tenant lifecycle.
 */
@Service
public class TapeService {

    /**
     * Both alerters go into the PluginLogServiceImpl that getPluginTapeService builds for each
     * plugin instance.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private LockService lockService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    private TapeDriveService tapeDriveService;
    @Autowired
    private TapeLibraryService tapeLibraryService;
    @Autowired
    private TapeDriveJobServiceIntegration tapeDriveJobServiceIntegration;
    @Autowired
    private TapeLibraryJobServiceIntegration tapeLibraryJobServiceIntegration;

    /**
     * The tape service of the universal plugin; a new plugin instance each call, as the plugin
     * service gives it.
     */
    public com.company.product.api.plugin.features.tape.TapeService getPluginTapeService() throws TapeServiceException {
        // Every failure except a TapeServiceException is wrapped in one, including Errors, because
        // Throwable is caught. The catch at 112 rethrows the not-available exception unchanged, so
        // it is never wrapped twice.
        try {
            UniversalPlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                    new PluginLogServiceImpl(alerter, alerterDump));
            // A null plugin becomes an exception with a localized message instead of a
            // NullPointerException on the next line.
            if (plugin == null) {
                throw new TapeServiceException(Lang.get("services.tape.plugin.not.available"));
            }
            return plugin.getTapeService();
        } catch (TapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    // device kinds

    public boolean isLibrary(TapeDevice tapeDevice) {
        // Null-safe. A null device is neither a library nor a standalone drive, so code that
        // branches on isLibrary alone treats null as the drive case.
        return tapeDevice != null && TapeDevice.TYPE.TAPE_LIBRARY == tapeDevice.getType();
    }

    public boolean isStandaloneDrive(TapeDevice tapeDevice) {
        return tapeDevice != null && TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType();
    }

    /**
     * The storage is unproxied first, so a lazy proxy of TargetTapeBackupStorage is tested by the
     * class of its real row.
     */
    public boolean isDevice(TargetTapeBackupStorage storage) {
        return Hibernate.unproxy(storage) instanceof TapeDevice;
    }

    public boolean isMediaPool(TargetTapeBackupStorage storage) {
        return Hibernate.unproxy(storage) instanceof TapeMediaPool;
    }

    public String getl7DeviceType(TapeDevice tapeDevice) {
        // Any device that is not a standalone drive is labelled a library, and that includes null.
        return isStandaloneDrive(tapeDevice) ? Lang.get("common.type.tapestandalonedrive") : Lang.get("common.type.tapelibrary");
    }

    public String getl7TapeCartridgeContainerType(TapeCartridgeContainer container) {
        Object item = Hibernate.unproxy(container);
        // Drives of both kinds get one label. Anything that is neither a drive nor a mail slot
        // gets the slot label, and that includes null.
        if (item instanceof TapeLibraryDrive || item instanceof TapeDrive) {
            return Lang.get("common.type.drive");
        }
        if (item instanceof TapeLibraryMailSlot) {
            return Lang.get("common.type.mailslot");
        }
        return Lang.get("common.type.slot");
    }

    // devices of cartridges, containers and savepoints

    public TapeDevice getTapeDeviceByAssignedCartridge(TapeCartridge cartridge) {
        TapeCartridge reattached = gr.reattach(cartridge);
        // If reattach gives null, the result is null. Otherwise the device is unproxied so that
        // later instanceof checks and casts to a subclass see its real class.
        return reattached == null ? null : (TapeDevice) Hibernate.unproxy(reattached.getDevice());
    }

    /**
     * The device a cartridge with the id is read from.
     */
    public TapeDevice getSourceDevice(Long cartridgeId) {
        TapeCartridge cartridge = gr.get(TapeCartridge.class, cartridgeId);
        // The cartridge is loaded by id instead of being reattached, and the method returns null
        // when nothing is found.
        return cartridge == null ? null : (TapeDevice) Hibernate.unproxy(cartridge.getDevice());
    }

    /**
     * The device holding the cartridge of the savepoint's first part, or null when the savepoint is
     * not on tape.
     */
    public TapeDevice getTapeDeviceBySavepointId(long savepointId) throws TapeServiceException {
        try {
            // All tape backups of the savepoint are fetched, but only the first one is used, so
            // the query's order decides which cartridge is asked. Any failure is wrapped in
            // TapeServiceException.
            List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class, null,
                    TapeBackup.FIELD_SAVEPOINT, gr.get(Savepoint.class, savepointId));
            return tapeBackups.isEmpty() ? null : getTapeDeviceByAssignedCartridge(tapeBackups.get(0).getTapeCartridge());
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * The read-only transaction gives the lazy getLibrary association a session to load in.
     */
    @Transactional(readOnly = true)
    public TapeDevice getTapeDeviceFromContainer(TapeCartridgeContainer container) {
        // A library's container resolves to its library. Anything else is cast as the device
        // itself, since a standalone drive is both a container and a device.
        Object item = Hibernate.unproxy(gr.reattach(container));
        if (item instanceof TapeLibraryCartridgeContainer) {
            return (TapeDevice) Hibernate.unproxy(((TapeLibraryCartridgeContainer) item).getLibrary());
        }
        return (TapeDevice) item;
    }

    /**
     * The drive or slot of a library that holds the cartridge, or the standalone drive it is in;
     * null when it is in no device.
     */
    public TapeCartridgeContainer getCartridgeCurrentLocation(TapeCartridge cartridge) {
        // The cartridge is reattached before its status and its library drive or slot are read. If
        // reattach gives null, the device lookup also gives null, and the null check returns
        // before getStatus is called.
        cartridge = gr.reattach(cartridge);
        TapeDevice device = getTapeDeviceByAssignedCartridge(cartridge);
        // A cartridge that is offline but still linked to a device counts as being nowhere.
        if (device == null || TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE == cartridge.getStatus()) {
            return null;
        }
        if (isLibrary(device)) {
            // The library drive is checked before the slot, so a cartridge that has both set is
            // reported in its drive.
            return cartridge.getLibraryDrive() != null ? cartridge.getLibraryDrive() : cartridge.getLibrarySlot();
        }
        return (TapeDrive) device;
    }

    public TapeDeviceJobServiceIntegration getTapeDeviceJobServiceIntegration(TapeDevice tapeDevice) {
        // A null device selects the drive integration, because isLibrary(null) is false.
        return isLibrary(tapeDevice) ? tapeLibraryJobServiceIntegration : tapeDriveJobServiceIntegration;
    }

    public List<TapeDevice> getDevicesReferencedBy(TransporterHost transporterHost) {
        // The LinkedHashSet merges devices whose current transporter is the host with devices
        // whose desired transporter is the host, dropping duplicates by equals. Example: A and B
        // current plus B and C desired give A, B, C.
        Set<TapeDevice> devices = new LinkedHashSet<>(gr.getMultipleByAttribute(TapeDevice.class, null,
                TapeDevice.ASSIGNED_TRANSPORTER_FIELD, transporterHost));
        devices.addAll(gr.getMultipleByAttribute(TapeDevice.class, null, "assignedTransporterDesired", transporterHost));
        return new ArrayList<>(devices);
    }

    /**
     * The devices a job writing to the pool may use: those with the pool as default and those
     * holding one of its cartridges.
     */
    public List<TapeDevice> getByMediaPool(TapeMediaPool tapeMediaPool) throws TapeServiceException {
        // Devices with the pool as their default come first. Devices of the pool's cartridges
        // follow in cartridge order, without duplicates. Every cartridge costs one device lookup.
        Set<TapeDevice> devices = new LinkedHashSet<>(gr.getMultipleByAttribute(TapeDevice.class, null,
                TapeDevice.DEFAULT_MEDIA_POOL_FIELD, tapeMediaPool));
        for (TapeCartridge cartridge : tapeCartridgeService.getByMediaPool(tapeMediaPool)) {
            TapeDevice device = getTapeDeviceByAssignedCartridge(cartridge);
            if (device != null && TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != cartridge.getStatus()) {
                devices.add(device);
            }
        }
        return new ArrayList<>(devices);
    }

    // state

    public boolean isRefreshing(TapeDevice tapeDevice) {
        LockedStatus lockedStatus = lockService.getLockedStatus(tapeDevice);
        // Only a refresh lock or a discovery lock makes a device count as refreshing. Any other
        // lock reason does not.
        return lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE)
                || lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE);
    }

    /**
     * The text of why the device is locked exclusively, or null when it is not.
     */
    public String getLockedExclusiveReason(TapeDevice tapeDevice) {
        LockedStatus lockedStatus = lockService.getLockedStatus(tapeDevice);
        // When the lock is exclusive and has several reasons, only the one the iterator gives
        // first is reported.
        if (!lockedStatus.isExclusive() || lockedStatus.getLockReasons().isEmpty()) {
            return null;
        }
        return LockUtils.getLocalizedReasonText(lockedStatus.getLockReasons().iterator().next(), false);
    }

    /**
     * While an edit that changes the device is pending, the device can't be compared with what is
     * found under its current settings.
     */
    public boolean isConfigChangedOnRefresh(Long deviceId) {
        TapeDevice device = gr.get(TapeDevice.class, deviceId);
        // Both a CHANGE_PENDING status and critical changes are needed. CREATE_PENDING,
        // RECREATE_PENDING and an unknown id all give false.
        return device != null && device.getStateInfo().getChangeStatus().changeIsPending() && device.areCriticalChanges();
    }

    public void setProgress(TapeDevice tapeDevice, int progress) {
        // A device that reattaches to null is skipped without error.
        tapeDevice = gr.reattach(tapeDevice);
        if (tapeDevice != null) {
            // The chained setter returns the state info itself, so that object is what gets saved
            // and flushed.
            gr.saveAndFlush(tapeDevice.getStateInfo().setProgress(progress));
        }
    }

    /**
     * The job waits this long for a cartridge or drive before it fails.
     */
    public long getWaitTimeOutInMilliseconds() {
        // The setting is read in seconds, defaulting to 24 × 60 × 60 = 86,400 (one day), and times
        // 1000 gives 86,400,000 ms. The 24L keeps the arithmetic in long.
        return settingsService.getLongValue(SettingsConstants.SYSTEM_TAPE_JOB_WAIT_FOR_TIMEOUT, 24L * 60 * 60) * 1000L;
    }

    /**
     * Takes the cartridge out of its drive while a job runs, so another can be read.
     */
    public void ejectCartridgeInJobRunning(Job job, TapeCartridge cartridge) throws Throwable {
        // The integration is chosen from the cartridge's device. A cartridge in no device gets the
        // drive integration.
        getTapeDeviceJobServiceIntegration(getTapeDeviceByAssignedCartridge(cartridge)).ejectCartridge(job, cartridge);
    }

    // periodic discovery and tenant lifecycle

    public void runPeriodicDiscovery() throws Exception {
        // Drives are discovered before libraries, both with synchronous, silent, system-initiated
        // requests. Library discovery uses the AUTO type. If drive discovery throws, library
        // discovery does not run.
        DiscoverAllTapeDriveRequest driveRequest = new DiscoverAllTapeDriveRequest();
        driveRequest.setAsync(false).setSilent(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        tapeDriveService.discoverAll(driveRequest);
        DiscoverAllTapeLibraryRequest libraryRequest = new DiscoverAllTapeLibraryRequest().setType(DiscoverTapeLibraryRequest.TYPE.AUTO);
        libraryRequest.setAsync(false).setSilent(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        tapeLibraryService.discoverAll(libraryRequest);
    }

    /**
     * Attaches again the devices that were detached when the tenant was disabled, exported or
     * switched away.
     */
    public void processOnTenantEnable(TenantLifecycleRequest request) throws Exception {
        // Drives are reattached before libraries, using the reason from the lifecycle request. If
        // the drive step throws, the library step is skipped.
        tapeDriveService.reattachAll(request.getReason());
        tapeLibraryService.reattachAll(request.getReason());
    }

    /**
     * Cartridges left without a device are resolved, then every device is refreshed.
     */
    public void processOnTenantAfterEnable(TenantLifecycleRequest request) throws Exception {
        // The two cartridge steps run before the discovery, and each step runs only if the one
        // before it did not throw.
        tapeCartridgeService.resolveNonDeviceRef();
        tapeCartridgeService.checkUnscannedCartridges();
        runPeriodicDiscovery();
    }

    public void processOnTenantDisable(TenantLifecycleRequest request) throws Exception {
        // Drives are detached before libraries, using the request's reason. If the drive step
        // throws, libraries stay attached.
        tapeDriveService.detachAll(request.getReason());
        tapeLibraryService.detachAll(request.getReason());
    }

    public void processOnTenantAfterDisable(TenantLifecycleRequest request) {
        // Unlike the other lifecycle steps, this one declares no checked exception.
        tapeDriveService.removeTenantServices();
        tapeLibraryService.removeTenantServices();
    }

    public void processOnTenantRemove(TenantRemoveLifecycleRequest request) throws Exception {
        // Removal detaches exactly as a disable does. The remove request is passed as a
        // TenantLifecycleRequest, so its reason is the one the drive and library services receive.
        processOnTenantDisable(request);
    }

    public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request) {
        // Reuses the after-disable step, so the tenant's drive and library services are removed in
        // the same order.
        processOnTenantAfterDisable(request);
    }
}
