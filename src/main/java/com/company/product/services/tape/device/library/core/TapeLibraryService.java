/*
 * Serves tape libraries: it creates and edits them, changes their state, answers questions about
 * their drives, slots and changers, and starts cartridge moves. Creation, edits and rollback go
 * straight to the managing operation. Attach, detach, discovery, removal, scan, erase, load and
 * unload all pass through execute, which runs the work at once or queues it as a task. Drives,
 * changers and slots carry a desired flag that marks parts brought by a pending edit, and most
 * readers here leave those parts out until applyDesiredValues makes them current. The tenant
 * methods at the end attach or detach every library in turn.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.CreateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.RemoveTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UpdateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.device.library.core.operation.AttachTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.DetachTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.DiscoverAllTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.DiscoverTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.LoadTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.ManageTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.RemoveTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.ScanTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.UnloadTapeCartridgeOperation;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tape libraries: their life cycle, their drives, slots and changers, and the cartridge moves in
 * them. Asynchronous requests run as tasks of the system account.
 */
@Service
public class TapeLibraryService extends AbstractTapeDeviceService {

    /**
     * Each request kind has its own operation bean, and the public methods only forward to them,
     * either directly or through execute.
     */
    @Autowired
    private ManageTapeLibraryOperation manageTapeLibraryOperation;
    @Autowired
    private AttachTapeLibraryOperation attachTapeLibraryOperation;
    @Autowired
    private DetachTapeLibraryOperation detachTapeLibraryOperation;
    @Autowired
    private DiscoverTapeLibraryOperation discoverTapeLibraryOperation;
    @Autowired
    private DiscoverAllTapeLibraryOperation discoverAllTapeLibraryOperation;
    @Autowired
    private RemoveTapeLibraryOperation removeTapeLibraryOperation;
    @Autowired
    private ScanTapeCartridgeOperation scanTapeCartridgeOperation;
    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;
    @Autowired
    private LoadTapeCartridgeOperation loadTapeCartridgeOperation;
    @Autowired
    private UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;
    @Autowired
    private TapeLibraryPluginService tapeLibraryPluginService;

    /**
     * Unlike Runnable, this lets the wrapped operation call throw checked exceptions, which
     * execute then converts.
     */
    private interface Work {
        void run() throws Exception;
    }

    /**
     * Runs the work in the caller's thread when the request is synchronous. Otherwise it queues
     * the work as a task under the system account, and this method returns as soon as the task is
     * queued, so async failures reach the caller only through request.failure.
     */
    private void execute(AsyncSupportedRequest request, String taskNameKey, Work work) throws TapeLibraryServiceException {
        try {
            if (request.isAsync()) {
                // The key is resolved through Lang, so the task gets a localized name; discover
                // and discoverAll share one key and therefore one task name.
                taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), (TaskClosure) factory -> {
                    try {
                        work.run();
                        // success is reported only after the work returns normally, so a task that
                        // throws never reports both success and failure.
                        request.success();
                    } catch (Throwable t) {
                        // Throwable is caught so that errors as well as exceptions end the request
                        // with a failure and do not escape the task.
                        request.failure(t);
                    }
                });
            } else {
                work.run();
            }
        } catch (TapeLibraryServiceException e) {
            // Rethrown as it is so a service exception from the work is not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            // Any other failure, including a failure to queue the task, reaches the caller wrapped
            // in a TapeLibraryServiceException.
            throw new TapeLibraryServiceException(t);
        }
    }

    // life cycle

    public TapeLibrary create(CreateTapeLibraryRequest request) throws TapeLibraryServiceException {
        return manageTapeLibraryOperation.create(request);
    }

    public TapeLibrary update(UpdateTapeLibraryRequest request) throws TapeLibraryServiceException {
        return manageTapeLibraryOperation.update(request);
    }

    public void attach(AttachTapeLibraryRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.library.task.attach", () -> attachTapeLibraryOperation.run(request));
    }

    public void detach(DetachTapeLibraryRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.library.task.detach", () -> detachTapeLibraryOperation.run(request));
    }

    public void discover(DiscoverTapeLibraryRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.library.task.discover", () -> discoverTapeLibraryOperation.run(request));
    }

    public void discoverAll(DiscoverAllTapeLibraryRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.library.task.discover", () -> discoverAllTapeLibraryOperation.run(request));
    }

    public void remove(RemoveTapeLibraryRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.library.task.remove", () -> removeTapeLibraryOperation.run(request));
    }

    /**
     * Undoes a creation or edit through the managing operation; this method adds nothing of its
     * own.
     */
    public void rollback(TapeLibrary library) throws TapeLibraryServiceException {
        manageTapeLibraryOperation.rollback(library);
    }

    public void scan(ScanTapeCartridgeRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.cartridge.task.scan", () -> scanTapeCartridgeOperation.run(request));
    }

    public void erase(EraseTapeCartridgeRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.cartridge.task.erase", () -> eraseTapeCartridgeOperation.run(request));
    }

    /**
     * Nothing may be removed while a job writes to or reads from the library.
     */
    public OperationCheckResponse canRemove(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            // The blocking jobs are copied into a list of Identifiable so they can serve as the
            // response's items.
            List<Identifiable> blockingItems = new ArrayList<>(jobService.getDependentJobs(
                    GetDependentJobsRequest.create(library, Job.FILTER_TYPE.TARGETS)).getBlockingJobs());
            // Removal is allowed exactly when no job blocks it: one blocking job gives false, with
            // that job listed.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void load(LoadTapeCartridgeRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.library.task.load", () -> loadTapeCartridgeOperation.run(request));
    }

    public void unload(UnloadTapeCartridgeRequest request) throws TapeLibraryServiceException {
        execute(request, "services.tape.library.task.unload", () -> unloadTapeCartridgeOperation.run(request));
    }

    /**
     * Deletes the library with its drives, slots and changers; its cartridges stay, offline.
     */
    public void remove(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            // The cartridges are updated before the library is deleted, so none of them is left
            // pointing at a deleted device.
            library = gr.reattach(library);
            tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(library);
            // The library is reattached a second time so the removal works on an instance attached
            // to the current session after the cartridge update.
            gr.remove(gr.reattach(library));
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    // state

    public TapeLibrary setState(TapeLibrary library, Stateful.STATE state) {
        library = gr.reattach(library);
        // A new state always clears the status to NONE, so a status set for the earlier state does
        // not carry over.
        gr.saveAndFlush(library.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE));
        return library;
    }

    public TapeLibrary setStatus(TapeLibrary library, StateInfo.STATUS status) {
        library = gr.reattach(library);
        // Only the status changes here; state and attachment stay as they were. Like the other
        // setters, it returns the reattached library, not the saved state info.
        gr.saveAndFlush(library.getStateInfo().setStatus(status));
        return library;
    }

    public TapeLibrary setAttached(TapeLibrary library, boolean attached, StateInfo.DETACH_REASON detachReason) {
        library = gr.reattach(library);
        // The detach reason is stored only when detaching: setAttached(library, true, reason)
        // stores null whatever reason is passed.
        gr.saveAndFlush(library.getStateInfo().setAttached(attached).setDetachReason(attached ? null : detachReason));
        return library;
    }

    /**
     * A pending creation or edit takes effect: the drives and changer it brings replace those in
     * use, and the desired values become the current ones.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TapeLibrary applyDesiredValues(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            library = gr.reattach(library);
            // Drives change only when at least one is desired. With drive A in use and B and C
            // desired, A is removed and B and C stay with the flag cleared. With none desired, the
            // current drives stay untouched.
            if (library.getDrives().stream().anyMatch(drive -> Boolean.TRUE.equals(drive.getDesired()))) {
                library.getDrives().removeIf(drive -> !Boolean.TRUE.equals(drive.getDesired()));
                library.getDrives().forEach(drive -> drive.setDesired(false));
            }
            // Changers follow the same rule as drives. Slots are not handled here.
            if (library.getChangers().stream().anyMatch(changer -> Boolean.TRUE.equals(changer.getDesired()))) {
                library.getChangers().removeIf(changer -> !Boolean.TRUE.equals(changer.getDesired()));
                library.getChangers().forEach(changer -> changer.setDesired(false));
            }
            // The edit's values are copied only when the change status reports changes, so a plain
            // creation skips this step.
            if (library.getStateInfo().getChangeStatus().hasChanges()) {
                library.applyEditChanges();
            }
            // Any failure rolls back all steps together, because the wrapped exception still
            // leaves the transactional method and rollbackFor covers Throwable.
            return gr.saveAndFlush(library);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * The library is attached and OK, with no pending change and no alert.
     */
    public TapeLibrary updateAfterAttachSuccessfully(TapeLibrary library) {
        // The cast is needed because the shared device method returns the general device type.
        return (TapeLibrary) updateAttachedTapeDevice(gr.reattach(library));
    }

    /**
     * Another library already stands for the same changer: same uuid, or same path on the same
     * transporter.
     */
    public boolean isDuplicated(TapeLibrary library) {
        TapeLibrary reattached = gr.reattach(library);
        // Every library is loaded and compared in memory, skipping the library itself by id.
        return gr.getAll(TapeLibrary.class).stream()
                .filter(other -> !Objects.equals(other.getId(), reattached.getId()))
                .anyMatch(other -> (reattached.getUuid() != null && reattached.getUuid().equals(other.getUuid()))
                        || (Objects.equals(reattached.getPath(), other.getPath())
                        && Objects.equals(getTransporterId(reattached), getTransporterId(other))));
    }

    private static Long getTransporterId(TapeLibrary library) {
        // A library with no assigned transporter gives null, which then matches only other
        // libraries without a transporter.
        return library.getAssignedTransporter() == null ? null : library.getAssignedTransporter().getId();
    }

    /**
     * A changer with the path already serves another library through the transporter.
     */
    @Transactional(readOnly = true)
    public boolean isUsedChangersByTransporter(String path, TransporterHost transporterHost) {
        // Changers that belong to no library never count, whatever their path.
        return gr.getAll(TapeLibraryChanger.class).stream()
                .anyMatch(changer -> changer.getLibrary() != null && Objects.equals(changer.getPath(), path)
                        && Objects.equals(getTransporterId(changer.getLibrary()), transporterHost.getId()));
    }

    /**
     * A drive with one of the paths already serves a library through the transporter.
     */
    @Transactional(readOnly = true)
    public boolean isUsedDrivesByTransporter(Collection<String> paths, TransporterHost transporterHost) {
        // A match on any one of the paths is enough; an empty collection always gives false.
        return gr.getAll(TapeLibraryDrive.class).stream()
                .anyMatch(drive -> drive.getLibrary() != null && paths.contains(drive.getPath())
                        && Objects.equals(getTransporterId(drive.getLibrary()), transporterHost.getId()));
    }

    // components

    /**
     * The changer in use: the one not waiting for a pending edit.
     */
    @Transactional(readOnly = true)
    public TapeLibraryChanger getChanger(TapeLibrary library) {
        // Returns null when the library has no changers or only pending ones.
        return gr.reattach(library).getChangers().stream()
                .filter(changer -> !Boolean.TRUE.equals(changer.getDesired()))
                .findFirst().orElse(null);
    }

    /**
     * The drives in use, by index.
     */
    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getDrives(TapeLibrary library) {
        // Drives that a pending edit brings are left out, so callers see only the drives in use,
        // lowest index first.
        return gr.reattach(library).getDrives().stream()
                .filter(drive -> !Boolean.TRUE.equals(drive.getDesired()))
                .sorted(Comparator.comparing(TapeLibraryDrive::getIndex))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getEmptyDrives(TapeLibrary library) {
        // The list keeps the index order of getDrives, so the first entry is the empty drive with
        // the lowest index.
        return getDrives(library).stream().filter(drive -> drive.getInsertedCartridge() == null).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getOccupiedDrives(TapeLibrary library) {
        return getDrives(library).stream().filter(drive -> drive.getInsertedCartridge() != null).collect(Collectors.toList());
    }

    /**
     * The empty slots, mail slots only when asked for.
     */
    @Transactional(readOnly = true)
    public List<TapeLibrarySlot> getEmptySlots(TapeLibrary library, boolean includeMailSlots) {
        // Slots added by a pending edit never count as empty.
        return gr.reattach(library).getSlots().stream()
                .filter(slot -> !Boolean.TRUE.equals(slot.getDesired()) && slot.getInsertedCartridge() == null)
                .filter(slot -> includeMailSlots || TapeLibrarySlot.TYPE.NORMAL == slot.getType())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<String> getDrivePathsForPluginService(TapeLibrary library) {
        return getDrives(library).stream().map(TapeLibraryDrive::getPath).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<String> getDrivePathsForJob(TapeLibrary library) {
        // Jobs get the same paths as the plugin service: those of the drives in use, in index
        // order.
        return getDrivePathsForPluginService(library);
    }

    /**
     * The drives a pending edit brings, or the drives in use when there is none.
     */
    @Transactional(readOnly = true)
    public List<String> getDesiredDrivePaths(TapeLibrary library) {
        List<String> desired = gr.reattach(library).getDrives().stream()
                .filter(drive -> Boolean.TRUE.equals(drive.getDesired()))
                .sorted(Comparator.comparing(TapeLibraryDrive::getIndex))
                .map(TapeLibraryDrive::getPath)
                .collect(Collectors.toList());
        // Drives in use at index 0 and 1 and desired drives at index 0 to 2 give the three desired
        // paths. With no desired drive, the paths of the drives in use come back instead.
        return desired.isEmpty() ? getDrivePathsForPluginService(library) : desired;
    }

    /**
     * What the drive holds, as the plugin reads it.
     */
    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService,
                                             TapeLibrary library, TapeLibraryDrive drive, TapeCartridge cartridge) throws Throwable {
        // The request and the plugin's answer are both logged with the library and drive as
        // prefix, so the two lines can be matched in the log.
        alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.get.drive.info.request", drive.getIndex(), drive.getPath());
        // The plugin addresses the drive by the identifier that the plugin service builds, not by
        // the entity; plugin failures reach the caller unchanged.
        GetDriveInfoResponse response = pluginService.getDriveInfo(tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive));
        alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.get.drive.info.response", StringUtils.toString(response));
        return response;
    }

    // lookup

    public TapeLibrary getByAssignedCartridge(TapeCartridge cartridge) {
        // The device is unproxied first, because a lazy proxy of the device would not pass the
        // instanceof check even when it stands for a library.
        Object device = Hibernate.unproxy(gr.reattach(cartridge).getDevice());
        // Returns null when the cartridge's device is some other kind of device.
        return device instanceof TapeLibrary ? (TapeLibrary) device : null;
    }

    public TapeLibraryDrive getDriveByInsertedCartridge(TapeCartridge cartridge) {
        return gr.getSingleByAttribute(TapeLibraryDrive.class, null, TapeLibraryDrive.INSERTED_CARTRIDGE_FIELD, gr.reattach(cartridge));
    }

    public TapeLibraryDrive getTapeLibraryDriveByAssignedCartridge(TapeCartridge cartridge) {
        return getDriveByInsertedCartridge(cartridge);
    }

    public List<TapeLibrary> getByLocation(TapeLocation location) {
        // The attribute names are given as strings, so they must match the entity's field names
        // exactly.
        return gr.getMultipleByAttribute(TapeLibrary.class, null, "location", location);
    }

    public List<TapeLibrary> getByMediaPool(TapeMediaPool mediaPool) {
        return gr.getMultipleByAttribute(TapeLibrary.class, null, "defaultMediaPool", mediaPool);
    }

    // tenant life cycle

    public void reattachAll(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        for (TapeLibrary library : gr.getAll(TapeLibrary.class)) {
            // canReattach decides, for each library and the given reason, whether it is attached
            // again.
            if (canReattach(library, reason)) {
                AttachTapeLibraryRequest request = new AttachTapeLibraryRequest().setTapeLibrary(library);
                // The attach is queued as a silent system task, so this loop only queues the work
                // and does not wait for the attaches to finish.
                request.setAsync(true).setSilent(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                try {
                    attach(request);
                } catch (Throwable t) {
                    // A library whose attach could not be queued is logged and skipped, so the
                    // other libraries are still tried.
                    alerter.error(t);
                }
            }
        }
    }

    public void detachAll(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        for (TapeLibrary library : gr.getAll(TapeLibrary.class)) {
            // Only libraries stored as attached are detached; false or null means the library is
            // skipped.
            if (Boolean.TRUE.equals(library.getStateInfo().getAttached())) {
                DetachTapeLibraryRequest request = new DetachTapeLibraryRequest().setTapeLibrary(library).setDetachReason(getDetachReason(reason));
                // Unlike reattachAll, each detach runs synchronously, so all detaches have
                // finished when the loop ends. setSkipOnLockFail is set on every request, and
                // setSilent marks them as silent.
                request.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                try {
                    // The tenant reason is turned into a detach reason for the library through
                    // getDetachReason.
                    detach(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    public void removeTenantServices() {
        // Only the plugin side is cleared here; the stored libraries are not touched.
        tapeLibraryPluginService.removeTenantServices();
    }
}
