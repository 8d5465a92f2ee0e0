/*
 * Shared base for tape device services. Locking a device takes a lock on the device itself,
 * exclusive or shared, together with a shared lock on its assigned transporter host, and powers
 * the host on only after every lock is granted. Other helpers reset a device to an attached,
 * healthy state, record alerts on its state info, drop its cartridges, and translate multitenancy
 * state-change reasons into detach reasons and back into a reattach decision.
 */
package com.company.product.services.tape.device.core;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.EventError221;
import com.company.product.services.tape.core.event.EventError223;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTapeDeviceService {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BackupObjectService backupObjectService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected LockService lockService;

    //<editor-fold defaultstate="collapsed" desc="Locking devices with transporter locking handling">
    /**
     * Handles locking of exclusive tape device.
     *
     * Tape device is locked exclusively and its corresponding transporter host is locked shared.
     *
     * @param tapeDevice tape device to be locked
     * @param lockOwner lock owner of this lock request
     * @param lockReason description why it is locked
     * @return lock container with locked resources
     *
     * @throws Throwable something went wrong during locking resources
     */
    public LockContainer lockExclusiveDevice(TapeDevice tapeDevice, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws Throwable {
        return lockTapeDevice(tapeDevice, lockOwner, lockReason, true);
    }

    /**
     * Handles locking of shared tape device.
     *
     * Tape device and its corresponding transporter host are locked shared.
     *
     * @param tapeDevice tape device to be locked
     * @param lockOwner lock owner of this lock request
     * @param lockReason description why it is locked
     * @return lock container with locked resources
     *
     * @throws Throwable something went wrong during locking resources
     */
    public LockContainer lockSharedDevice(TapeDevice tapeDevice, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws Throwable {
        return lockTapeDevice(tapeDevice, lockOwner, lockReason, false);
    }

    /**
     * Both requests go to the lock service in one call, transporter host first and device second;
     * callers must check areAllGranted on the returned container, because a partial grant is
     * returned as is and the host is not powered on.
     */
    private LockContainer lockTapeDevice(TapeDevice tapeDevice, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, boolean isExclusive) throws Throwable {
        LockContainer lockContainer = null;
        try {
            TransporterHost th = tapeDevice.getAssignedTransporter();
            // The transporter host is locked shared whatever isExclusive says, so only the device
            // lock differs between the exclusive and shared variants.
            LockRequest lockThRequest = LockRequest.shared(th, lockOwner, true, 5, 6000, lockReason);
            LockRequest lockDeviceRequest = isExclusive ? LockRequest.exclusive(tapeDevice, lockOwner, true, lockReason)
                    : LockRequest.shared(tapeDevice, lockOwner, true, lockReason);
            lockContainer = lockService.lock(CollectionUtils.arl(lockThRequest, lockDeviceRequest), null);
            if (!lockContainer.areAllGranted()) {
                return lockContainer;
            }
            // The host is powered on only once both locks are held, so it is not woken for a
            // device this caller could not lock.
            handleAfterLock(th);
            return lockContainer;
        } catch (Throwable t) {
            alerter.error(t);
            lockService.unlock(lockContainer);
            throw new Throwable(t);
        }
    }

    private void handleAfterLock(TransporterHost th) throws TransporterServiceException {
        // do power on
        transporterService.powerOnTransporter(th);
    }
    //</editor-fold>

    protected StateInfo.DETACH_REASON getDetachReason(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        // SWITCH, MANUAL and EXPORT map to their own detach reasons; every other reason, such as
        // IMPORT, falls to AUTO, which canReattach never accepts.
        switch (reason) {
            case SWITCH:
                return StateInfo.DETACH_REASON.SWITCH_DATABASE;
            case MANUAL:
                return StateInfo.DETACH_REASON.TENANT_DISABLE;
            case EXPORT:
                return StateInfo.DETACH_REASON.EXPORT_SYSTEM;
            default:
                return StateInfo.DETACH_REASON.AUTO;
        }
    }

    /**
     * Resets the state info to attached, OK, no status, zero progress, no alert and no change
     * status, then stamps the update time.
     */
    protected TapeDevice updateAttachedTapeDevice(TapeDevice tapeDevice) {
        tapeDevice.getStateInfo().setAttached(true)
                .setState(Stateful.STATE.OK)
                .setStatus(StateInfo.STATUS.NONE)
                .setProgress(0);
        tapeDevice.getStateInfo().setAlert(null);
        tapeDevice.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
        tapeDevice.setUpdated(DatetimeUtils.getCurrentDatetime());
        // The device is replaced by what save returns, and that object is used for the state info
        // flush and handed back, so callers should keep the returned device rather than their
        // argument.
        tapeDevice = gr.save(tapeDevice);
        gr.saveAndFlush(tapeDevice.getStateInfo());
        alerter.clearAlarmsForItem(tapeDevice);
        // Besides the alarms tied to this device, alarms of the EventError223 and EventError221
        // kinds are dismissed too.
        alerter.dismissAlarmsWithName(EventError223.class, EventError221.class);
        return tapeDevice;
    }

    public void attachAlert(TapeDevice tapeDevice, Alert alert) {
        tapeDevice = gr.reattach(tapeDevice);
        StateInfo stateInfo = tapeDevice.getStateInfo();
        // With no alert present the given alert object itself is stored; otherwise the existing
        // alert is kept and only its title, description and error code are overwritten, so other
        // fields of the new alert are not carried over.
        if (stateInfo.getAlert() == null) {
            stateInfo.setAlert(alert);
        } else {
            stateInfo.getAlert().setTitle(alert.getTitle())
                    .setDescription(alert.getDescription())
                    .setErrorCode(alert.getErrorCode());
        }
        gr.saveAndFlush(stateInfo);
    }

    protected void removeCartridges(TapeDevice tapeDevice) throws TapeLibraryServiceException {
        try {
            tapeDevice = gr.reattach(tapeDevice);
            // The device's own cartridge reference is cleared and saved before the cartridge rows
            // pointing to it through their device attribute are removed.
            tapeDevice.setCartridges(null);
            gr.save(tapeDevice);

            gr.removeByAttribute(TapeCartridge.class, null, "device", tapeDevice);
        } catch (Throwable t) {
            // A failure in either step is wrapped as TapeLibraryServiceException.
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * True only for a detached device whose stored detach reason matches the incoming reason:
     * MANUAL after TENANT_DISABLE, IMPORT after EXPORT_SYSTEM, SWITCH after SWITCH_DATABASE. For
     * example, a device detached on EXPORT holds EXPORT_SYSTEM and may reattach on IMPORT, while
     * one detached with AUTO, or one still attached, gives false.
     */
    protected boolean canReattach(TapeDevice tapeDevice, MultitenancyConstants.STATE_CHANGE_REASON reason) {
        StateInfo.DETACH_REASON detachReason = tapeDevice.getStateInfo().getDetachReason();
        if (!tapeDevice.getStateInfo().getAttached()) {
            if ((MultitenancyConstants.STATE_CHANGE_REASON.MANUAL.equals(reason) && StateInfo.DETACH_REASON.TENANT_DISABLE.equals(detachReason)
                    || (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) && StateInfo.DETACH_REASON.EXPORT_SYSTEM.equals(detachReason))
                    || (MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason) && StateInfo.DETACH_REASON.SWITCH_DATABASE.equals(detachReason)))) {
                return true;
            }
        }
        return false;
    }

}
