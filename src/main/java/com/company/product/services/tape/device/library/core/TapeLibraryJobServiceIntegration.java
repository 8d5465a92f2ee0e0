/*
 * Ties tape-library hardware into job execution by implementing the job-side device hooks. It
 * refreshes library inventory through discovery, moves cartridges between drives and slots, runs
 * quick erase and init operations, and builds the plugin storage descriptor for a cartridge. It
 * also records each read or write phase as a cartridge status change plus a tape event. All
 * methods work only through the injected services and hold no state of their own between calls.
 * The one lock taken here, an empty slot in loadCartridge, is always released within the same
 * call.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.device.library.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.UnloadTapeCartridgeOperation;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TapeLibraryJobServiceIntegration implements TapeDeviceJobServiceIntegration {

    /**
     * Alerts and events raised here go through the tape-specific alerter bean selected by this
     * qualifier.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    protected LockService lockService;


    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Autowired
    private UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;

    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;

    @Autowired
    private InitTapeCartridgeOperation initTapeCartridgeOperation;

    @Autowired
    private TapeLibraryOperationService tapeLibraryOperationService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    protected TapeCartridgeDiscoverService tapeCartridgeDiscoverService;

    @Autowired
    private TapeLibraryPluginService tapeLibraryPluginService;

    /**
     * Treats the device id as a TapeLibrary id and runs a job-scoped discovery, so the library
     * inventory is current before the job starts.
     */
    @Override
    public void refreshDeviceBeforeJobRun(Job job, TapeDevice tapeDevice) throws Throwable {
        tapeLibraryService.discover(DiscoverTapeLibraryRequest
                .createJobRequest(job, gr.get(TapeLibrary.class, tapeDevice.getId())));
    }

    /**
     * Has no effect for tape libraries.
     */
    @Override
    public void refreshDeviceForNewTape(Job job, TapeDevice tapeDevice) throws Throwable {

    }

    /**
     * Expects a TapeLibraryDrive; any other container type fails on the cast with
     * ClassCastException. It asks the library's plugin for the drive's current info and copies the
     * cartridge header from that response into the given cartridge.
     */
    @Override
    public void updateTapeFreeSpace(TapeCartridgeContainer drive, TapeCartridge cartridge) throws Throwable {
        TapeLibraryDrive tapeLibraryDrive = gr.reattach((TapeLibraryDrive) drive);
        TapeLibrary tapeLibrary = gr.reattach(tapeLibraryDrive.getLibrary());

        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(tapeLibrary.getId(), false, true);

        GetDriveInfoResponse response = tapeLibraryService.getDriveInfo(pluginService, tapeLibrary, tapeLibraryDrive, null);

        tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, response.getCartridge());
    }

    /**
     * Finds the library holding the cartridge and discovers it before unloading, so the unload
     * runs against refreshed inventory. The unload request passes no target slot.
     */
    @Override
    public void ejectCartridge(Job job, TapeCartridge cartridge) throws Throwable {
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);

        tapeLibraryService.discover(DiscoverTapeLibraryRequest.createJobRequest(job, library));

        unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForJob(job, cartridge, null));
    }

    /**
     * Handles three cases. An empty drive gets a direct load. A drive already holding the target
     * is left alone. A drive holding another cartridge gets a swap through a locked empty slot.
     * The lock owner and reason are only used in the swap case.
     */
    @Override
    public void loadCartridge(Job job, TapeCartridge targetCartridge, Drive toDrive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws Throwable {
        TapeLibraryDrive drive = gr.get(TapeLibraryDrive.class, toDrive.getId());
        TapeLibrary library = gr.reattach(drive.getLibrary());

        // May be null when the drive is empty; the branch below depends on this.
        TapeCartridge currentInsertedCartridge = gr.reattach(drive.getInsertedCartridge());
        if (currentInsertedCartridge == null) {
            tapeLibraryService.load(LoadTapeCartridgeRequest.createRequestForJob(job, targetCartridge, drive.getIndex()));
        } else {
            // Equal cartridges mean the target is already mounted, so no move or lock happens.
            if (!targetCartridge.equals(currentInsertedCartridge)) {
                LockResult lockResult = null;
                try {
                    // Reserves the first empty slot under a lock. The lock keeps another job from
                    // claiming that slot between the unload and the load.
                    lockResult = tapeLibraryOperationService.findAndLockFirstEmptySlot(library, false, lockOwner, lockReason);
                    // A null result means no free slot could be locked, so the current cartridge
                    // has nowhere to go.
                    if (lockResult == null) {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{library, drive, currentInsertedCartridge}), "services.tape.move.tape.cartridge.no.free.slot");
                        throw new TapeLibraryBusyException(Lang.get("services.tape.move.tape.cartridge.no.free.slot.reason"));
                    }
                    // The lock result's id identifies the reserved slot, and the displaced
                    // cartridge is unloaded into it.
                    TapeLibrarySlot slot = gr.get(TapeLibrarySlot.class, lockResult.getId());
                    // The unload must come first, because the drive has to be emptied before the
                    // target can be loaded into it.
                    tapeLibraryService.unload(UnloadTapeCartridgeRequest.createRequestForJob(job, currentInsertedCartridge,slot));
                    tapeLibraryService.load(LoadTapeCartridgeRequest.createRequestForJob(job, targetCartridge, drive.getIndex()));
                } catch (Throwable t) {
                    alerter.error(t);
                    throw new TapeLibraryBusyException(Lang.get("services.tape.move.tape.cartridge.failed"));
                } finally {
                    // Runs on success and on failure, after both moves. It is also reached with
                    // lockResult still null when no slot was found.
                    lockService.unlock(lockResult);
                }
            }
        }
    }

    /**
     * Acts only when the cartridge is still in a drive and its previous container was a normal
     * library slot. In that case it goes through ejectCartridge, which means discovery followed by
     * unload. For example, a cartridge that came from a normal slot is unloaded after the job,
     * while one whose previous container was some other type stays in the drive.
     */
    @Override
    public void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws Throwable {
        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
        if (drive != null) {
            // The looked-up container is cast before the type check. A null lookup passes the cast
            // and then fails the instanceof, so nothing is ejected.
            TapeLibraryCartridgeContainer container = (TapeLibraryCartridgeContainer) InventoryUtils.get(gr,
                    cartridge.getPreviousContainerVid());
            if (container instanceof TapeLibraryNormalSlot) {
                ejectCartridge(job, cartridge);
            }
        }
    }

    /**
     * Runs a synchronous quick erase. It returns the cartridge obtained from gr.reattach after the
     * operation, not the instance passed in.
     */
    @Override
    public TapeCartridge eraseCartridge(Job job, TapeCartridge cartridge) throws Throwable {
        eraseTapeCartridgeOperation.run(EraseTapeCartridgeRequest.createSyncRequest(job, cartridge,
                AbstractTapeDeviceRequest.ERASE_TYPE.QUICK));
        return gr.reattach(cartridge);
    }

    /**
     * Runs a synchronous quick initialisation that carries preTapeUuid into the request. Like
     * eraseCartridge, it returns the cartridge from gr.reattach after the run.
     */
    @Override
    public TapeCartridge initCartridge(Job job, TapeCartridge cartridge, String preTapeUuid) throws Throwable {
        initTapeCartridgeOperation.run(InitTapeCartridgeRequest.createSyncRequest(job, cartridge, preTapeUuid,
                AbstractTapeDeviceRequest.ERASE_TYPE.QUICK));
        return gr.reattach(cartridge);
    }

    /**
     * Collects the cartridge's library, its assigned drive and the library's job drive paths, then
     * converts them into the plugin DTO. Any Throwable from these lookups, errors included,
     * reaches the caller wrapped in TapeServiceException.
     */
    @Override
    public PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge cartridge) throws TapeServiceException {
        try {
            TapeLibrary tapeLibrary = tapeLibraryService.getByAssignedCartridge(cartridge);
            TapeLibraryDrive tapeLibraryDrive = tapeLibraryService.getTapeLibraryDriveByAssignedCartridge(cartridge);
            List<String> drivePaths = tapeLibraryService.getDrivePathsForJob(tapeLibrary);

            return PluginDtoHelperService.toPluginType(tapeLibrary, tapeLibraryDrive, drivePaths, cartridge);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Returns silently when action or type is null, so neither the status nor any event changes.
     * Any action other than WRITE is handled as a read.
     */
    @Override
    public void generateActivity(TapeCartridge cartridge, String operationUuid, AbstractTapeJobEvent.ACTION action, AbstractTapeJobEvent.TYPE type, String FailedReason, Event lastAlarm, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) throws TapeServiceException {
        if (null == action || null == type) {
            return;
        }

        AbstractTapeEvent event;
        // For writes, STARTED sets the status to WRITING, and OK, FAILED and STOPPED each put the
        // cartridge back to ONLINE. For example, WRITE with OK marks the cartridge ONLINE and
        // builds a write-succeeded event.
        if (AbstractTapeJobEvent.ACTION.WRITE == action) {
            switch (type) {
                case STARTED:
                    tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
                    event = new TapeLibraryWriteCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser);
                    break;
                case OK:
                    tapeCartridgeService.updateStatus(cartridge,
                            TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                    event = new TapeLibraryWriteCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser);
                    break;
                case FAILED:
                    tapeCartridgeService.updateStatus(cartridge,
                            TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                    // Only the FAILED events carry FailedReason and lastAlarm; the other event
                    // kinds ignore them.
                    event = new TapeLibraryWriteCartridgeFailedEvent(cartridge, operationUuid, FailedReason, lastAlarm, initiator, initiatorUser);
                    break;
                case STOPPED:
                    tapeCartridgeService.updateStatus(cartridge,
                            TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                    event = new TapeLibraryWriteCartridgeStoppedEvent(cartridge, operationUuid, initiator, initiatorUser);
                    break;
                // An unhandled type throws before any status update, and no event is posted.
                default:
                    throw new FeatureNotSupportedException("event type unsupported");
            }
        } else {
            // Mirrors the write branch. STARTED sets READING, and the other three types restore
            // ONLINE. For example, READ with FAILED sets the status to ONLINE and builds a
            // read-failed event that holds the reason and last alarm.
            switch (type) {
                case STARTED:
                    tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.READING);
                    event = new TapeLibraryReadCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser);
                    break;
                case OK:
                    tapeCartridgeService.updateStatus(cartridge,
                            TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                    event = new TapeLibraryReadCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser);
                    break;
                case FAILED:
                    tapeCartridgeService.updateStatus(cartridge,
                            TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                    event = new TapeLibraryReadCartridgeFailedEvent(cartridge, operationUuid, FailedReason, lastAlarm, initiator, initiatorUser);
                    break;
                case STOPPED:
                    tapeCartridgeService.updateStatus(cartridge,
                            TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                    event = new TapeLibraryReadCartridgeStoppedEvent(cartridge, operationUuid, initiator, initiatorUser);
                    break;
                default:
                    throw new FeatureNotSupportedException("event type unsupported");
            }
        }
        // Reached only after a status update and event construction in one of the eight cases. The
        // event is posted under the TAPE source.
        alerter.eventInfo(EventConstants.SOURCE.TAPE, event);
    }

}
