/*
 * Provides the shared steps of a tape job run: waiting for and locking a standalone drive or a
 * drive inside a tape library, loading the cartridge, reserving transporters and bandwidth, and
 * releasing all of these again. State is shared through the TapeCartridgeExecutionOrderState kept
 * in the parent JobRunContext. It holds the chosen cartridge, device vid, drive vid, held locks,
 * transporter load result, bandwidth request UUID and cartridge operation UUID. Selection steps
 * fill that state, later steps such as moveTapeCartridge and getTargetTransporter read the device
 * and drive vids from it, and the reset methods unlock and clear it. Subclasses supply
 * findAndLockTapeLibraryDrive, usually built on the lowest-empty or lowest-occupied drive helpers.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.Job.JobState;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult.REASON;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest.INITIATOR;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractTapeJobEvent.ACTION;
import com.company.product.services.event.core.model.AbstractTapeJobEvent.TYPE;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.JobExecutionStep.WAITING_REASON;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex34;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.AbstractTapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Subclasses receive every collaborator by field injection and must implement
 * findAndLockTapeLibraryDrive. The library selection loop calls that method again on every retry
 * until it yields a drive.
 */
public abstract class AbstractTapeJobService {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    @Autowired
    protected JobExecutionService jobExecutionService;
    @Autowired
    protected JobExecutionStepService jobExecutionStepService;
    @Autowired
    protected TapeService tapeService;
    @Autowired
    protected TapeLibraryService tapeLibraryService;
    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;
    @Autowired
    protected TapeDriveService tapeDriveService;
    @Autowired
    protected TapeCartridgeService tapeCartridgeService;
    @Autowired
    protected SavepointService savepointService;
    @Autowired
    protected TapeBackupService tapeBackupService;
    @Autowired
    protected TransporterService transporterService;
    @Autowired
    protected LockService lockService;
    /**
     * Used only by notifyToEmail, which checks isConfigured before building any message.
     */
    @Autowired
    private EmailService emailService;
    /**
     * Used only by getLatestAlarm to find alarms related to a job and a cartridge or source
     * object.
     */
    @Autowired
    private EventDataMiningService eventDataMiningService;
    @Autowired
    protected JobService jobService;
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
    /**
     * Starts an allocation in allocateBandwidth. Both reset methods later clean it up using the
     * request UUID stored in the tape state.
     */
    @Autowired
    private JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    /**
     * Select and lock the standalone tape drive: the job's target device (backup copy) or the source device
     * of the assigned cartridge (recovery).
     * If the drive is locked, this method waits until the lock has been obtained, the job has been stopped
     * or the wait timeout has expired.
     */
    protected RunJobObjectActionResponse selectAndLockTapeStandaloneDrive(RunJobObjectActionRequest request) throws Throwable {
        // The parent context holds the shared tape action state. The child context from
        // request.getContext() holds this object's job, source object and execution step, and stop
        // checks read both contexts.
        final JobRunContext context = request.getParentContext();
        final Job job = request.getContext().getJob();
        final SourceObject sourceObject = request.getContext().getSourceObject();
        // Resolved here only so the timeout alarm below can name the source backup object.
        final BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        final TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(context);
        // A backup copy to tape uses the target device recorded in the state. Any other job uses
        // the source device of the cartridge already placed in the state, so that cartridge must
        // be set before this step runs. The cast throws ClassCastException if the device is not a
        // TapeDrive.
        final TapeDrive tapeDrive = (TapeDrive) (job.isBackupCopyToTape() ? InventoryUtils.get(gr, getJobTapeActionState(context).getDeviceVid()) : tapeService.getSourceDevice(getJobTapeActionState(context).getTapeCartridge().getId()));
        LockOwner lockOwner = LockOwner.create(job);
        // Recovery runs lock under their own reason; every other job kind, not only backup copies,
        // uses the backup copy reason.
        LOCK_REASON lockReason = job.isRecoveryTapeBackup() ? LOCK_REASON.RECOVERY_VMS_FROM_TAPE : LOCK_REASON.BACKUP_COPY_JOB_RUN;
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.job.select.standalone.drive.start");
        // First attempt before any waiting. If all locks are granted, the loop is skipped and the
        // step is never marked waiting.
        LockContainer locks = tapeDriveService.lockExclusive(tapeDrive, lockOwner, lockReason);
        boolean wait = !locks.areAllGranted();
        long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
        JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
        while (wait) {
            // The step is marked waiting only on the first pass, so startedWaiting keeps the first
            // moment. The timeout then counts from that moment and not from each retry.
            if (step.getStartedWaiting() == null) {
                step = jobExecutionStepService.markWaiting(step, JobExecutionStep.WAITING_REASON.DRIVE_BUSY, InventoryTypeService.toVid(tapeDrive), new DateTime(), waitTimeout);
            }
            // Ends with a stopped response when the run was stopped or has passed its scheduled
            // end time, before the timeout is checked.
            if (context.isStopped() || !context.isScheduleEndTimeInLimits()) {
                return RunJobObjectActionResponse.stopped();
            }
            // Retries come about two minutes apart, so a timeout is noticed only on the first pass
            // after it expires. For example, with 300000 ms the passes fall at about 0, 120000,
            // 240000 and 360000 ms, and the pass at 360000 ms fails the step.
            if (new DateTime().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout) {
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventJoex34(job, "common.copy", sourceBo, "common.backup", waitTimeout));
                // The failure is marked as not retryable, after the timeout alarm has been raised.
                return RunJobObjectActionResponse.failed().setReason(Lang.get("services.tape.job.select.standalone.drive.timeout")).setCanRetry(false);
            }
            // 120000 divided by 1000 gives 120 one-second sleeps, which puts two minutes between
            // lock attempts while still checking for a stop once a second.
            int sleepTime = 1000;
            int countSleep = 120000 / sleepTime;
            for (int count = 1; count <= countSleep; ++count) {
                // This inner check reads the child context, while the check above the timeout
                // reads the parent context.
                if (request.getContext().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                Thread.sleep(sleepTime);
            }
            // Retries with the same owner and reason; the new container replaces the ungranted
            // one, and only a fully granted result ends the loop.
            locks = tapeDriveService.lockExclusive(tapeDrive, lockOwner, lockReason);
            wait = !locks.areAllGranted();
        }
        // A standalone drive is both the device and the drive, so both vids get the same value.
        // moveTapeCartridge and getTargetTransporter read these later.
        tapeCartridgeState.setDeviceVid(InventoryTypeService.toVid(tapeDrive));
        tapeCartridgeState.setDriveVid(InventoryTypeService.toVid(tapeDrive));
        // The locks are kept in the state so that resetPreparedResources or the cartridge-full
        // reset can release them later.
        tapeCartridgeState.setLocks(locks);
        jobExecutionStepService.markNotWaiting(step);
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.job.select.standalone.drive.succeeded");
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Lock the tape library shared and then select and lock an exclusive drive in it.
     */
    protected RunJobObjectActionResponse selectAndLockByLibrary(RunJobObjectActionRequest request) throws Throwable {
        JobRunContext context = request.getParentContext();
        Job job = request.getContext().getJob();
        TapeCartridgeExecutionOrderState executionOrderState = getJobTapeActionState(context);
        // Same device rule as the standalone path, but here the device must be a TapeLibrary or
        // the cast throws.
        TapeLibrary library = (TapeLibrary) (job.isBackupCopyToTape() ? InventoryUtils.get(gr, executionOrderState.getDeviceVid()) : tapeService.getSourceDevice(executionOrderState.getTapeCartridge().getId()));
        // The library is locked shared while the drive chosen later is locked exclusively, so
        // other shared holders can still use other drives of the same library.
        LockContainer locks = tapeLibraryOperationService.lockShared(library, LockOwner.create(job), job.isRecoveryTapeBackup() ? LOCK_REASON.RECOVERY_VMS_FROM_TAPE : LOCK_REASON.BACKUP_COPY_JOB_RUN);
        // Stored before the drive search so the library lock is already in the state when a later
        // reset unlocks the state's locks.
        executionOrderState.setLocks(locks);
        RunJobObjectActionResponse response = selectAndLockTapeLibraryDrive(request);
        if (response.isOk()) {
            // The device vid is set to the library only on success. For a backup copy it already
            // held that vid; for a recovery this is where it is first set.
            executionOrderState.setDeviceVid(InventoryTypeService.toVid(library));
        }
        return response;
    }

    /**
     * Waits for a library drive the same way the standalone path waits for its drive, but each
     * attempt calls the subclass's findAndLockTapeLibraryDrive. A null result means no drive could
     * be locked yet and keeps the loop running. The helpers below record the chosen drive and its
     * locks in the state themselves.
     */
    protected RunJobObjectActionResponse selectAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws Throwable {
        final JobRunContext context = request.getParentContext();
        final Job job = request.getContext().getJob();
        final SourceObject sourceObject = request.getContext().getSourceObject();
        final BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        alerter.l7info(Options.prefixedBy(sourceObject), "services.tape.job.select.library.drive.start");
        long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
        TapeLibraryDrive drive = findAndLockTapeLibraryDrive(request);
        JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
        while (drive == null) {
            if (step.getStartedWaiting() == null) {
                // No device vid is passed, since the wait is for any drive of the library rather
                // than one known drive.
                step = jobExecutionStepService.markWaiting(step, JobExecutionStep.WAITING_REASON.DRIVE_BUSY, null, new DateTime(), waitTimeout);
            }
            if (context.isStopped() || !context.isScheduleEndTimeInLimits()) {
                return RunJobObjectActionResponse.stopped();
            }
            if (new DateTime().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout) {
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventJoex34(job, "common.copy", sourceBo, "common.backup", waitTimeout));
                return RunJobObjectActionResponse.failed().setReason(Lang.get("services.tape.job.select.standalone.drive.timeout")).setCanRetry(false);
            }
            // Same two-minute spacing between attempts, with a stop check on the child context
            // once a second.
            int waitTime = 1000;
            int countWait = 120000 / waitTime;
            for (int count = 1; count <= countWait; ++count) {
                if (request.getContext().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                Thread.sleep(waitTime);
            }
            drive = findAndLockTapeLibraryDrive(request);
        }
        jobExecutionStepService.markNotWaiting(step);
        alerter.l7info(Options.prefixedBy(sourceObject, drive), "services.tape.job.select.library.drive.succeeded");
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Must return a drive whose exclusive lock was granted, or null when none can be locked now. A
     * thrown error ends the selection loop and propagates to the caller.
     */
    protected abstract TapeLibraryDrive findAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws Throwable;

    /**
     * Tries empty drives in ascending index order and stops at the first whose exclusive lock is
     * granted. For example, empty drives with indexes 3, 1 and 2 are tried as 1, 2, 3; if 1 is
     * held elsewhere and 2 is granted, drive 2 is returned and 3 is never tried. An empty list or
     * no granted lock gives null.
     */
    protected TapeLibraryDrive findAndLockLowestEmptyTapeLibraryDrive(TapeCartridgeExecutionOrderState tapeCartridgeState, TapeLibrary tapeLibrary, LockOwner lockOwner, LOCK_REASON lockReason) throws TapeLibraryServiceException {
        List<TapeLibraryDrive> drives = tapeLibraryService.getEmptyDrives(tapeLibrary).stream().sorted(Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex)).collect(Collectors.toList());
        TapeLibraryDrive lockedDrive = null;
        for (TapeLibraryDrive drive : drives) {
            // Drives that report an inserted cartridge are passed over, even though they came from
            // the empty-drive list.
            if (drive.getInsertedCartridge() != null) {
                continue;
            }
            lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
            if (lockedDrive != null) {
                break;
            }
        }
        return lockedDrive;
    }

    /**
     * Same ascending-index search, but over drives that already hold a cartridge and with no
     * cartridge check, returning null when no lock is granted.
     */
    protected TapeLibraryDrive findAndLockLowestOccupiedTapeLibraryDrive(TapeCartridgeExecutionOrderState tapeCartridgeState, TapeLibrary tapeLibrary, LockOwner lockOwner, LOCK_REASON lockReason) throws TapeLibraryServiceException {
        List<TapeLibraryDrive> drives = tapeLibraryService.getOccupiedDrives(tapeLibrary).stream().sorted(Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex)).collect(Collectors.toList());
        TapeLibraryDrive lockedDrive = null;
        for (TapeLibraryDrive drive : drives) {
            lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
            if (lockedDrive != null) {
                break;
            }
        }
        return lockedDrive;
    }

    /**
     * If a lock is granted the lockResult is stored in the job context.
     */
    protected TapeLibraryDrive tryToLockAndSelectTapeLibraryDrive(TapeCartridgeExecutionOrderState tapeCartridgeState, TapeLibraryDrive drive, LockOwner lockOwner, LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // One exclusive lock attempt per drive. An ungranted container is not stored in the state
        // and the method returns null.
        LockContainer lockLibraryDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, lockOwner, lockReason);
        if (lockLibraryDrive.areAllGranted()) {
            // Only a granted drive becomes the state's drive, together with its lock container.
            tapeCartridgeState.setDriveVid(InventoryTypeService.toVid(drive));
            tapeCartridgeState.setLocks(lockLibraryDrive);
            return drive;
        }
        return null;
    }

    /**
     * Get tape job action state from job run context
     */
    protected TapeCartridgeExecutionOrderState getJobTapeActionState(JobRunContext context) {
        return context.getActionState(TapeCartridgeExecutionOrderState.class);
    }

    /**
     * Get target tape backup storage
     */
    protected TargetTapeBackupStorage getTargetTapeBackupStorage(RunJobObjectActionRequest request) {
        SourceObject sourceObject = request.getContext().getSourceObject();
        return InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
    }

    /**
     * Get target tape backup storage
     */
    protected TargetTapeBackupStorage getTargetTapeBackupStorage(SourceObject sourceObject) {
        return InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
    }

    /**
     * Get target backup object
     */
    protected BackupObject getTargetBackupObject(String targetBoVid) {
        // A null vid gives null without a lookup, and getTargetTapeCartridge then also returns
        // null for that result.
        return targetBoVid == null ? null : InventoryUtils.<BackupObject>get(gr, targetBoVid);
    }

    /**
     * Get the tape cartridge currently assigned in the job context
     */
    protected TapeCartridge getCurrentTargetTapeCartridgeInJobContext(RunJobObjectActionRequest request) {
        return gr.reattach(getJobTapeActionState(request.getParentContext()).getTapeCartridge());
    }

    /**
     * Get the last tape cartridge of the target backup object
     */
    protected TapeCartridge getTargetTapeCartridge(BackupObject targetBo) {
        return targetBo == null ? null : tapeCartridgeService.getLastCartridgeByBo(targetBo);
    }

    /**
     * Release the prepared tape cartridge, device, drive, locks, transporter load and bandwidth allocation.
     */
    public void resetPreparedResources(RunJobObjectActionRequest request) {
        TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(request.getParentContext());
        // The cartridge, device and drive choices are cleared so that a later attempt selects all
        // of them again.
        tapeJobState.setTapeCartridge(null);
        tapeJobState.setDeviceVid(null);
        tapeJobState.setDriveVid(null);
        // Unlocks every lock held in the state before the container is emptied, so nothing stays
        // locked once the references are gone.
        lockService.unlock(tapeJobState.getLocks());
        tapeJobState.clearLocks();
        // Also cancels the transporter load, unlocks transporter locks, unregisters the job run
        // and clears the all-resources flag.
        removeTransporterLoad(request);
        // Cleanup runs with the stored UUID before it is cleared, so it can still address the
        // allocation started by allocateBandwidth.
        this.jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, tapeJobState.getBandwidthAllocationRequestUuid());
        tapeJobState.setBandwidthAllocationRequestUuid(null);
        alerter.l7info(Options.prefixedBy(request.getContext().getSourceObject()), "services.tape.job.reset.selected.resources");
    }

    /**
     * This method resets all prepared resources related to tape cartridge. But the tape cartridge is kept locked.
     */
    public void resetPreparedResourcesOnCartridgeFull(RunJobObjectActionRequest request) {
        TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(request.getParentContext());
        tapeJobState.setTapeCartridge(null);
        tapeJobState.setDeviceVid(null);
        tapeJobState.setDriveVid(null);
        // Splits the held locks: locks on tape cartridges stay held, and every other lock is
        // released one by one.
        List<LockResult> locks = tapeJobState.getLocks().getLocks();
        List<LockResult> keepLocks = new ArrayList<>();
        for (LockResult lock : locks) {
            // Each lock's type and id are turned back into a vid and resolved, so the
            // keep-or-release choice goes by the class of the locked object.
            Identifiable identifiable = InventoryUtils.get(gr, InventoryTypeService.toVid(lock.getType(), lock.getId()));
            if (identifiable instanceof TapeCartridge) {
                keepLocks.add(lock);
            } else {
                lockService.unlock(lock);
            }
        }
        tapeJobState.clearLocks();
        if (!keepLocks.isEmpty()) {
            // A new container is built from the kept locks only, taking its first-blocking info
            // from the first kept lock. With no cartridge lock, the state is left without locks
            // after clearLocks.
            tapeJobState.setLocks(new LockContainer(keepLocks, keepLocks.get(0).getFirstBlockingLockInfo()));
        }
        removeTransporterLoad(request);
        // Unlike resetPreparedResources, this cleanup runs only when an allocation UUID was
        // stored.
        if (tapeJobState.getBandwidthAllocationRequestUuid() != null) {
            this.jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, tapeJobState.getBandwidthAllocationRequestUuid());
            tapeJobState.setBandwidthAllocationRequestUuid(null);
        }
    }

    /**
     * Releases transporter resources in a fixed order: the load request, then transporter locks,
     * then the job run registration, then the all-resources flag in the tape state.
     */
    public void removeTransporterLoad(RunJobObjectActionRequest request) {
        Job job = gr.reattach(request.getContext().getJob());
        TapeCartridgeExecutionOrderState tapeJobState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        if (tapeJobState.getLoadResult() != null) {
            LoadResult loadResult = tapeJobState.getLoadResult();
            if (loadResult != null) {
                // The assigned load is removed and any still waiting request for the same id is
                // cancelled, so the load is released whether it was granted or still pending.
                transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
                transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
            }
        }
        // Cleared even when no load was held, leaving the state ready for the next
        // selectAndLockTransporters call.
        tapeJobState.setLoadResult(null);
        // Transporter lock containers are read from the child context's action state, not from the
        // tape state.
        SelectAndLockTransportersResponse lockTransportersResponse = request.getContext()
                .getActionState(SelectAndLockTransportersResponse.class);
        if (lockTransportersResponse != null && lockTransportersResponse.getLockContainers() != null) {
            lockTransportersResponse.getLockContainers().forEach(transporterService::unlock);
        }
        transporterService.unregisterJobRun(job);
        getTapeState(request).setHasAllResourcesForJob(false);
    }

    /**
     * Move tape cartridge to the corresponding drive
     */
    protected RunJobObjectActionResponse moveTapeCartridge(RunJobObjectActionRequest request) {
        try {
            final Job job = request.getParentContext().getJob();
            final TapeCartridgeExecutionOrderState tapeCartridgeState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            TapeCartridge currentCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            TapeDevice currentDevice = tapeService.getTapeDeviceByAssignedCartridge(currentCartridge);
            // The drive vid must already have been set by a drive selection step; the cartridge
            // comes from the same state.
            Drive currentDrive = InventoryUtils.get(gr, tapeCartridgeState.getDriveVid());
            // Loading is delegated to the integration of the device holding the cartridge. The
            // lock owner is built from the child context's job, while the job passed in comes from
            // the parent context.
            tapeService.getTapeDeviceJobServiceIntegration(currentDevice).loadCartridge(job, currentCartridge, currentDrive, LockOwner.create(request.getContext().getJob()), job.isRecoveryTapeBackup() ? LOCK_REASON.RECOVERY_VMS_FROM_TAPE : LOCK_REASON.BACKUP_COPY_JOB_RUN);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any failure releases all prepared resources, so a further attempt has to start again
            // from selection.
            resetPreparedResources(request);
            // For example, an error with message "drive offline" gives the localized reason
            // followed by "(drive offline)"; a null message adds nothing.
            String failedReason = Lang.get("services.tape.job.move.tape.cartridge.failed.reason") + (t.getMessage() != null ? "(" + t.getMessage() + ")" : "");
            return RunJobObjectActionResponse.failed(failedReason);
        }
    }

    /**
     * Select required transporters for tape job
     */
    protected RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request) {
        try {
            final Job job = request.getParentContext().getJob();
            final SourceObject sourceObject = request.getContext().getSourceObject();
            final TapeCartridgeExecutionOrderState tapeJobState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            alerter.l7info("services.tape.job.select.transporters.start");
            List<RequestDescription> requestDescriptions = new ArrayList<>();
            // Exactly one request description is registered, for the current source object, which
            // is why only the first LoadResult of the response is read.
            requestDescriptions.add(new RequestDescription(sourceObject.getName(), sourceObject.getId())
                    .setVid(InventoryTypeService.toVid(sourceObject)));
            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);
            LoadResult loadResult = response.getList().get(0);
            tapeJobState.setLoadResult(loadResult);
            Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();
            // A two-slot array is used because a local captured by the lambda cannot be
            // reassigned. Slot 0 gets the source transporter id and slot 1 the target id.
            Long[] usedTransporters = new Long[2];
            gr.read(() -> {
                TransporterHost sourceTransporter = getSourceTransporter(request);
                TransporterHost targetTransporter = getTargetTransporter(request);
                int diskCount = 1;
                // The source transporter always gets one generic task in the load map.
                loadMap.put(sourceTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(
                        TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
                // The target gets a task only when it has no load assigned to this request yet.
                // The map is keyed by transporter id, so if source and target are the same host it
                // holds one entry for that id.
                if (!transporterService.isAssignedLoad(loadResult.getRequestId(), targetTransporter.getId())) {
                    loadMap.put(targetTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(
                            TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
                }
                usedTransporters[0] = sourceTransporter.getId();
                usedTransporters[1] = targetTransporter.getId();
            });
            // The step is reported as waiting before the load assignment call is made.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(new AssignTransporterJobLoadRequest(loadResult, loadMap, false, null));
            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            // STOPPED and CANCELLED end the step as stopped. Any other result except SATISFIED
            // fails without retry, with the result passed into the reason text.
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
                    return RunJobObjectActionResponse.stopped();
                }
                String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.not.satisfied", loadResponseResult);
                return RunJobObjectActionResponse.failed().setCanRetry(false).setReason(reason);
            }
            // The satisfied load response is added to the child context's action state.
            request.getContext().addActionState(loadResponse);
            request.getJobObjectRunListener().reportUsedTransporters(usedTransporters[0], usedTransporters[1]);
            alerter.l7info(Options.prefixedBy(sourceObject), "services.tape.job.select.transporters.finished");
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any thrown error releases everything prepared so far, including the load registered
            // above, and the failure is not retryable.
            resetPreparedResources(request);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    protected RunJobObjectActionResponse allocateBandwidth(RunJobObjectActionRequest request) {
        TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(request.getParentContext());
        // The UUID is stored in the state before the allocation runs, so either reset method can
        // clean up by it even if the run fails.
        String requestUuid = JobRunAllocateBandwidthService.createRequestUuid(request.getParentContext(), request.getContext());
        tapeJobState.setBandwidthAllocationRequestUuid(requestUuid);
        return this.jobRunAllocateBandwidthService.run(request, requestUuid);
    }


    protected TapeCartridgeExecutionOrderState getTapeState(RunJobObjectActionRequest request) {
        return request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
    }

    /**
     * Prefers the transporter of the source backup object's repository. Without a repository, it
     * falls back to the transporter assigned to the device of the cartridge held in the state.
     */
    private TransporterHost getSourceTransporter(RunJobObjectActionRequest request) throws Exception {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        BackupRepository br = gr.reattach(sourceBo).getRepository();
        if (br != null) {
            return gr.reattach(br.getTransporterHost());
        }
        return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                TapeCartridge tapeCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
                return (T) gr.reattach(tapeCartridge.getDevice().getAssignedTransporter());
            }
        });
    }

    /**
     * The target storage decides the host. A repository gives its own transporter. Tape storage
     * gives the transporter of the device whose vid is in the state, so a device must have been
     * selected first. Any other storage throws FeatureNotSupportedException.
     */
    private TransporterHost getTargetTransporter(RunJobObjectActionRequest request) {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        Storage storage = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        if (storage instanceof BackupRepository) {
            return ((BackupRepository) storage).getTransporterHost();
        } else if (storage instanceof TargetTapeBackupStorage) {
            TapeDevice tapeDevice = InventoryUtils.get(gr, getTapeState(request).getDeviceVid());
            return tapeDevice.getAssignedTransporter();
        } else {
            throw new FeatureNotSupportedException("unsupported storage: " + storage.getName());
        }
    }

    public void notifyToEmail(Job job, SourceObject sourceObject, WAITING_REASON waitingReason) {
        try {
            // Mail goes out only when the email service is configured and the setting is true; a
            // missing setting counts as false.
            boolean canSendMail = emailService.isConfigured() && settingsService.getBooleanValue("system.tape.job.email.wait.for.timeout", false);
            if (canSendMail) {
                String jobName = job.getName();
                String subject, message;
                // Every reason other than WAITING_INSERTED_TAPE gets the new-tape texts. A null
                // reason throws NullPointerException in the switch, which the catch below handles.
                switch (waitingReason) {
                    case WAITING_NEW_TAPE:
                        subject = Lang.get("services.tape.wait.new.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.new.tape.body", jobName);
                        break;
                    case WAITING_INSERTED_TAPE:
                        subject = Lang.get("services.tape.wait.inserted.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.inserted.tape.body", jobName);
                        break;
                    default:
                        subject = Lang.get("services.tape.wait.new.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.new.tape.body", jobName);
                        break;
                }
                SendEmailRequest smr = new SendEmailRequest()
                        .setMessage(message)
                        .setSubject(subject)
                        .setTo(Optional.ofNullable(settingsService.getValue("system.email.job.report.recipient.list")).orElse(settingsService.getValue("system.email.recipient.list")));
                emailService.sendEmail(smr);
            }
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(job, sourceObject), "services.tape.job.email.notification.failed", Utils.getDescription(t));
            alerter.error(t);
        }
    }

    /**
     * Only repositories and cartridges are supported. A cartridge is converted through the
     * integration of its device; anything else throws.
     */
    public PluginBackupDataStorage getPluginBackupDataStorage(BackupObjectStorage backupObjectStorage) throws Exception {
        if (backupObjectStorage instanceof BackupRepository) {
            return PluginDtoHelperService.toPluginType(backupObjectStorage, false);
        } else if (backupObjectStorage instanceof TapeCartridge) {
            TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
            TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeService.getTapeDeviceJobServiceIntegration(tapeDevice).getPluginBackupDataStorage(tapeCartridge);
        } else {
            throw new FeatureNotSupportedException("Backup object storage unsupported");
        }
    }

    /**
     * Uses the same storage split as getPluginBackupDataStorage: a repository's own host or the
     * host assigned to the cartridge's device.
     */
    public TransporterHost getTransporterHost(BackupObjectStorage backupObjectStorage) throws Exception {
        if (backupObjectStorage instanceof BackupRepository) {
            return ((BackupRepository) backupObjectStorage).getTransporterHost();
        } else if (backupObjectStorage instanceof TapeCartridge) {
            TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
            TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeDevice.getAssignedTransporter();
        } else {
            throw new FeatureNotSupportedException("Storage is invalid");
        }
    }

    /**
     * Compares the input with enum names, so an unknown or null reason gives null instead of text.
     */
    public String convertToReasonText(String responseReason) {
        if (REASON.INCOMPLETE_BACKUP.toString().equals(responseReason)) {
            return Lang.get("services.tape.reason.incomplete.backup");
        } else if (REASON.INCOMPLETE_BACKUP_WITH_FULL.toString().equals(responseReason)) {
            return Lang.get("services.tape.reason.cartridge.full");
        } else if (REASON.INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED.toString().equals(responseReason)) {
            return Lang.get("services.tape.reason.cartridge.write.protected");
        } else if (REASON.INCOMPLETE_BACKUP_WITH_DEVICE_BUSY.toString().equals(responseReason)) {
            return Lang.get("services.tape.reason.device.busy");
        }
        return null;
    }

    public Event getLatestAlarm(Job job, SourceObject sourceObject, TapeCartridge cartridge) throws EventServiceException {
        // Alarms related to the cartridge are looked up first; the source object's vid is searched
        // only when none exists.
        Event latestAlarm = eventDataMiningService.getLatestAlarmForRelated(job, cartridge);
        if (latestAlarm != null) {
            return latestAlarm;
        }
        return eventDataMiningService.getLatestAlarmForRelated(job, sourceObject.getSourceVid());
    }

    public void startReadingCartridgeActivity(TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState,
                                              TapeCartridge cartridge, INITIATOR initiator, AccountInfo initiatorUser) throws TapeServiceException {
        // At most one read activity is started per operation: while a UUID is set, further calls
        // do nothing.
        if (tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid() == null) {
            tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
            tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge)).generateActivity(cartridge, tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(), ACTION.READ, TYPE.STARTED, null, null, initiator, initiatorUser);
        }
    }

    public void finishReadingCartridge(TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState,
                                       TapeCartridge cartridge, String reason, INITIATOR initiator, AccountInfo initiatorUser)
            throws TapeServiceException {
        // Closes the activity under the same UUID with an OK result, then clears the UUID so the
        // next start creates a new one.
        tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge)).generateActivity(cartridge, tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(), ACTION.READ, TYPE.OK, reason, null, initiator, initiatorUser);
        tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(null);
    }

    public void finishReadingFailedCartridgeActivity(Job job, JobObject jobObject,
                                                     FinishedJobStateInfo finishedJobStateInfo,
                                                     TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState,
                                                     TapeCartridge cartridge, String reason, INITIATOR initiator, AccountInfo initiatorUser)
            throws TapeServiceException, EventServiceException {
        // A missing state info counts as failed; only a SUCCEEDED state gives an OK activity.
        boolean jobStateInfoSucceeded = finishedJobStateInfo != null && JobState.SUCCEEDED == finishedJobStateInfo.getState();
        TYPE type = jobStateInfoSucceeded ? TYPE.OK : TYPE.FAILED;
        // The latest related alarm is attached only when no explicit reason is given.
        Event latestEvent = reason == null ? getLatestAlarm(job, jobObject, cartridge) : null;
        tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge)).generateActivity(cartridge, tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(), ACTION.READ, type, reason, latestEvent, initiator, initiatorUser);
        tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(null);
    }

    /**
     * Example: with parts [first on c1, last partial on c2], c2 gives true and c1 gives false. If
     * the savepoint is not cross-tape and its first part is on c1, c1 gives true.
     */
    public boolean isLastSavepointPart(Savepoint savepoint, TapeCartridge cartridge) throws Exception {
        return (boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Savepoint localSp = gr.reattach(savepoint);
                // The first element is read only for a savepoint that is not cross-tape; an empty
                // list in that case throws.
                LinkedList<TapeBackup> tapeBackups = localSp.getLinkedTapeBackups();
                // For a non cross-tape savepoint, the cartridge of the first part decides.
                if (localSp.isNonCrossTape() && tapeBackups.get(0).getTapeCartridge().equals(cartridge)) {
                    return (T) Boolean.valueOf(true);
                }
                // Otherwise, check whether a last partial part is on the given cartridge.
                for (TapeBackup tapeBackup : tapeBackups) {
                    if (tapeBackup.isLastPartial() && tapeBackup.getTapeCartridge().equals(cartridge)) {
                        return (T) Boolean.valueOf(true);
                    }
                }
                return (T) Boolean.valueOf(false);
            }
        });
    }
}
