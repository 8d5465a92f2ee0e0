/*
 * Entry point for standalone tape drives. Creation, editing and rollback go straight to
 * ManageTapeDriveOperation. Attach, detach, discovery, removal, scan and erase go through execute,
 * which either runs the matching operation at once or queues it as a task of the system account
 * and reports the outcome on the request. State changes reattach the drive, edit its StateInfo and
 * flush at once. The tenant methods sweep every drive: detachAll detaches them one by one before
 * it returns, while reattachAll only queues attaches. gr, alerter, jobService, taskExecutorService
 * and tapeCartridgeService come from the superclass.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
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
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.CreateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.RemoveTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.UpdateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.drive.core.operation.AttachTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DetachTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DiscoverAllTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DiscoverTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.ManageTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.RemoveTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.ScanTapeCartridgeOperation;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Standalone tape drives: their life cycle (create, edit, attach, detach, refresh, remove) and the
 * cartridge actions done in them. Asynchronous requests run as tasks of the system account.
 */
@Service
public class TapeDriveService extends AbstractTapeDeviceService {

    @Autowired
    private ManageTapeDriveOperation manageTapeDriveOperation;
    @Autowired
    private AttachTapeDriveOperation attachTapeDriveOperation;
    @Autowired
    private DetachTapeDriveOperation detachTapeDriveOperation;
    @Autowired
    private DiscoverTapeDriveOperation discoverTapeDriveOperation;
    @Autowired
    private DiscoverAllTapeDriveOperation discoverAllTapeDriveOperation;
    @Autowired
    private RemoveTapeDriveOperation removeTapeDriveOperation;
    @Autowired
    private ScanTapeCartridgeOperation scanTapeCartridgeOperation;
    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;
    @Autowired
    private TapeDrivePluginService tapeDrivePluginService;

    /**
     * Like Runnable but allowed to throw checked exceptions, so each operation's run can be passed
     * as a lambda.
     */
    private interface Work {
        void run() throws Exception;
    }

    private void execute(AsyncSupportedRequest request, String taskNameKey, Work work) throws TapeDriveServiceException {
        try {
            // Async: queue only schedules the work, whose errors never reach the caller but go to
            // request.failure, and request.success is called only after run returns normally.
            // Sync: neither callback is called and errors propagate to the caller.
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), (TaskClosure) factory -> {
                    try {
                        work.run();
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                work.run();
            }
        } catch (TapeDriveServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    // life cycle

    public TapeDrive create(CreateTapeDriveRequest request) throws TapeDriveServiceException {
        // Runs at once in the caller's thread, without execute; update and rollback do the same.
        return manageTapeDriveOperation.create(request);
    }

    public TapeDrive update(UpdateTapeDriveRequest request) throws TapeDriveServiceException {
        return manageTapeDriveOperation.update(request);
    }

    public void rollback(TapeDrive tapeDrive) throws TapeDriveServiceException {
        manageTapeDriveOperation.rollback(tapeDrive);
    }

    public void attach(AttachTapeDriveRequest request) throws TapeDriveServiceException {
        execute(request, "services.tape.drive.task.attach", () -> attachTapeDriveOperation.run(request));
    }

    public void detach(DetachTapeDriveRequest request) throws TapeDriveServiceException {
        execute(request, "services.tape.drive.task.detach", () -> detachTapeDriveOperation.run(request));
    }

    public void discover(DiscoverTapeDriveRequest request) throws TapeDriveServiceException {
        execute(request, "services.tape.drive.task.discover", () -> discoverTapeDriveOperation.run(request));
    }

    public void discoverAll(DiscoverAllTapeDriveRequest request) throws TapeDriveServiceException {
        // Shares the task name key with discover, so both tasks show the same name.
        execute(request, "services.tape.drive.task.discover", () -> discoverAllTapeDriveOperation.run(request));
    }

    public void remove(RemoveTapeDriveRequest request) throws TapeDriveServiceException {
        execute(request, "services.tape.drive.task.remove", () -> removeTapeDriveOperation.run(request));
    }

    public void scan(ScanTapeCartridgeRequest request) throws TapeDriveServiceException {
        execute(request, "services.tape.cartridge.task.scan", () -> scanTapeCartridgeOperation.run(request));
    }

    public void erase(EraseTapeCartridgeRequest request) throws TapeDriveServiceException {
        execute(request, "services.tape.cartridge.task.erase", () -> eraseTapeCartridgeOperation.run(request));
    }

    /**
     * Nothing may be removed while a job writes to or reads from the drive.
     */
    public OperationCheckResponse canRemove(TapeDrive tapeDrive) throws TapeDriveServiceException {
        try {
            // Only jobs that use the drive as a target are checked; the drive can be removed
            // exactly when none of them is blocking.
            List<Identifiable> blockingItems = new ArrayList<>(jobService.getDependentJobs(
                    GetDependentJobsRequest.create(tapeDrive, Job.FILTER_TYPE.TARGETS)).getBlockingJobs());
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Deletes the drive; its cartridges stay, offline.
     */
    public void remove(TapeDrive tapeDrive) throws TapeDriveServiceException {
        try {
            // The cartridges are updated first, while the drive row still exists, and only then is
            // the drive deleted.
            tapeDrive = gr.reattach(tapeDrive);
            tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(tapeDrive);
            gr.remove(gr.reattach(tapeDrive));
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * A drive that failed to be added takes away the cartridges found in it.
     */
    public void removeCartridgesOnAddingFailed(TapeDrive tapeDrive) {
        try {
            // Errors are logged, never thrown, so the caller's own handling of the failed add goes
            // on.
            removeCartridges(tapeDrive);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // state

    public TapeDrive setState(TapeDrive tapeDrive, Stateful.STATE state) {
        tapeDrive = gr.reattach(tapeDrive);
        // Setting a state also resets status to NONE, while setStatus below keeps the state. Each
        // of these three methods saves and flushes the StateInfo at once and returns the
        // reattached drive, which is the instance to use afterwards.
        gr.saveAndFlush(tapeDrive.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE));
        return tapeDrive;
    }

    public TapeDrive setStatus(TapeDrive tapeDrive, StateInfo.STATUS status) {
        tapeDrive = gr.reattach(tapeDrive);
        gr.saveAndFlush(tapeDrive.getStateInfo().setStatus(status));
        return tapeDrive;
    }

    public TapeDrive setAttached(TapeDrive tapeDrive, boolean attached, StateInfo.DETACH_REASON detachReason) {
        tapeDrive = gr.reattach(tapeDrive);
        // The detach reason is kept only when detaching; attaching clears it, whatever reason is
        // passed.
        gr.saveAndFlush(tapeDrive.getStateInfo().setAttached(attached).setDetachReason(attached ? null : detachReason));
        return tapeDrive;
    }

    /**
     * The attach went through: a pending creation or edit now holds, with the desired values taken
     * into the current ones.
     */
    public TapeDrive updateAfterAttachSuccessfully(TapeDrive tapeDrive) throws TapeDriveServiceException {
        try {
            tapeDrive = gr.reattach(tapeDrive);
            // Only a drive with pending changes gets its desired values applied and its
            // cartridges' information updated; an attach with no edit goes straight to
            // updateAttachedTapeDevice.
            if (tapeDrive.getStateInfo().getChangeStatus().hasChanges()) {
                tapeDrive.applyEditChanges();
                tapeCartridgeService.updateInfoOnEditDeviceWithoutRefresh(tapeDrive);
            }
            return (TapeDrive) updateAttachedTapeDevice(tapeDrive);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Another drive already stands for the same device: same path on the same transporter, or the
     * same uuid.
     */
    public boolean isDuplicated(TapeDrive tapeDrive) {
        TapeDrive drive = gr.reattach(tapeDrive);
        // This drive's desired uuid, path and transporter are matched against the other drives'
        // current ones, skipping itself by id. Example: desired path p on transporter id 3 matches
        // another drive with path p on transporter 3, but not the same path on transporter 4. A
        // path match needs both transporters set, and two null paths count as equal.
        return gr.getAll(TapeDrive.class).stream()
                .filter(other -> !Objects.equals(other.getId(), drive.getId()))
                .anyMatch(other -> (drive.getUuidDesired() != null && drive.getUuidDesired().equals(other.getUuid()))
                        || (Objects.equals(drive.getPathDesired(), other.getPath()) && other.getAssignedTransporter() != null
                        && drive.getAssignedTransporterDesired() != null
                        && Objects.equals(other.getAssignedTransporter().getId(), drive.getAssignedTransporterDesired().getId())));
    }

    // lookup

    public TapeDrive getByAssignedCartridge(TapeCartridge cartridge) {
        // The device may be a proxy, and unproxy yields the real object so the cast can work; the
        // cast succeeds only when the cartridge sits in a standalone drive, not in a library.
        return (TapeDrive) org.hibernate.Hibernate.unproxy(gr.reattach(cartridge).getDevice());
    }

    public List<TapeDrive> getByLocation(TapeLocation location) {
        // The attribute names equal TapeDevice.LOCATION_FIELD and DEFAULT_MEDIA_POOL_FIELD.
        return gr.getMultipleByAttribute(TapeDrive.class, null, "location", location);
    }

    public List<TapeDrive> getByMediaPool(TapeMediaPool mediaPool) {
        return gr.getMultipleByAttribute(TapeDrive.class, null, "defaultMediaPool", mediaPool);
    }

    /**
     * What the drive holds, as the plugin reads it.
     */
    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService, TapeDrive tapeDrive) throws Throwable {
        // The request is sent with no fields set. The plugin service must be obtained beforehand,
        // e.g. from TapeDrivePluginService.getPluginTapeDriveService, and its type is fully
        // qualified because its simple name is this class's own.
        GetDriveInfoRequest request = new GetDriveInfoRequest();
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.get.drive.info.requests", StringUtils.toString(request));
        GetDriveInfoResponse response = pluginService.getDriveInfo(request);
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.get.drive.info.response", StringUtils.toString(response));
        return response;
    }

    // locking

    public LockOwner toLockOwner(String name) {
        return LockOwner.create(name);
    }

    public LockContainer lockExclusive(TapeDrive tapeDrive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws Throwable {
        // Delegates to the inherited lockExclusiveDevice with the same arguments.
        return lockExclusiveDevice(tapeDrive, lockOwner, lockReason);
    }

    // tenant life cycle

    /**
     * Attaches again the drives detached for this kind of tenant state change.
     */
    public void reattachAll(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        for (TapeDrive tapeDrive : gr.getAll(TapeDrive.class)) {
            if (canReattach(tapeDrive, reason)) {
                // Each attach is queued as async, silent and system-initiated, so the loop does
                // not wait for it. Only a failure to queue is caught here; it is logged, and the
                // loop goes on to the next drive.
                AttachTapeDriveRequest request = new AttachTapeDriveRequest().setTapeDrive(tapeDrive);
                request.setAsync(true).setSilent(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                try {
                    attach(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Detaches every attached drive, noting why, so it is attached again when the tenant comes
     * back.
     */
    public void detachAll(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        for (TapeDrive tapeDrive : gr.getAll(TapeDrive.class)) {
            // Only drives whose attached flag is exactly TRUE are touched.
            if (Boolean.TRUE.equals(tapeDrive.getStateInfo().getAttached())) {
                DetachTapeDriveRequest request = new DetachTapeDriveRequest().setTapeDrive(tapeDrive).setDetachReason(getDetachReason(reason));
                // Synchronous, so each drive is detached before the next one and before the method
                // returns; a failure is logged and the loop continues.
                request.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                try {
                    detach(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    public void removeTenantServices() {
        // Delegates to the inherited removeTenantServices of TapeDrivePluginService.
        tapeDrivePluginService.removeTenantServices();
    }
}
