/*
 * Acquires the tape resources needed to recover a source object from tape: the source cartridge, a
 * drive, the cartridge placement and transporters. The results are stored in the parent context's
 * TapeCartridgeExecutionOrderState and the object's RecoveryBackupFromTapeJobObjectState.
 * selectAndLockJobResources first switches cartridges when the savepoint changes, then runs the
 * chain; doSelect runs the same chain without switching. Each step returns a response, and the
 * first one that is not ok ends the chain. The hasAllResourcesForJob flag makes later calls return
 * early. lockSourceCartridge polls until the cartridge is online and locked, the wait timeout
 * elapses, or the job is stopped.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex2;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex33;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex128;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * Subclasses supply savepoint selection through calcRecoverySavepoints. The alerter, the tape
 * services and helpers such as resetPreparedResources, moveTapeCartridge and
 * selectAndLockTransporters are inherited, not declared here.
 */
@Service
public abstract class AbstractRecoveryTapeBackupJobService extends AbstractTapeJobService {

	/**
	 * Picks the savepoints to read from tape for the recovered object.
	 */
	public abstract RunJobObjectActionResponse calcRecoverySavepoints(RunJobObjectActionRequest request) throws Exception;

	/**
	 * Called once per savepoint to recover, with three cases. The first call records sp and its
	 * first cartridge. A call with a different savepoint id stores that savepoint's first
	 * cartridge as the next cartridge. A call with the same savepoint changes nothing. For
	 * example, after savepoint A on cartridge C1, a call with savepoint B whose first cartridge is
	 * C2 makes C2 the next cartridge, then ejects C1 and makes C2 current before the lock chain
	 * runs.
	 */
	public RunJobObjectActionResponse selectAndLockJobResources(RunJobObjectActionRequest request, Savepoint sp) {
		try {
			SourceObject m365SourceObject = request.getContext().getSourceObject();
			TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
			RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

			// The state is updated before the null check, so on failure the recovery and execution
			// states both hold a null cartridge.
			if(recoveryState.getCurrentSavepoint() == null){
				alerter.l7info(Options.prefixedBy(m365SourceObject, sp), "services.tape.job.first.sp");
				TapeCartridge sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(sp);
				recoveryState.setCurrentSavepoint(sp);
				recoveryState.setCurrentCartridge(sourceCartridge);
				tapeJobContextState.setTapeCartridge(sourceCartridge);
				if(sourceCartridge == null){
					alerter.l7info(Options.prefixedBy(m365SourceObject, sp), "services.tape.job.source.cartridge.not.found");
					return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.error.reason.source.cartridge.not.found"));
				}
			}else if(!recoveryState.getCurrentSavepoint().getId().equals(sp.getId())){
				alerter.l7info(Options.prefixedBy(m365SourceObject, sp), "services.tape.job.next.sp");
				TapeCartridge nextCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(sp);
				if(nextCartridge == null){
					alerter.l7info(Options.prefixedBy(m365SourceObject, sp), "services.tape.job.next.source.cartridge.not.found", recoveryState.getCurrentCartridge());
					return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.error.reason.next.source.cartridge.not.found"));
				}
				recoveryState.setCurrentSavepoint(sp);
				recoveryState.setNextCartridge(nextCartridge);
			}else{
				alerter.l7info(Options.prefixedBy(sp), "services.tape.job.same.sp");
			}

			// This block also runs in the same-savepoint case when selectNextCartridge has queued
			// a next cartridge. A savepoint that spans several cartridges therefore advances to
			// the next cartridge on the following call. No swap happens when the next cartridge
			// equals the current one.
			if(recoveryState.hasNextCartridge() && !recoveryState.theSameCurrentAndNextCartridge()){
				TapeCartridge nextCartridge = gr.reattach(recoveryState.getNextCartridge());
				alerter.l7info(Options.prefixedBy(m365SourceObject, sp, nextCartridge), "services.tape.job.next.source.cartridge.request", nextCartridge.toShortString());
				// The current cartridge is ejected before prepared resources are reset and before
				// the next cartridge replaces it in both states.
				tapeService.ejectCartridgeInJobRunning(request.getContext().getJob(), recoveryState.getCurrentCartridge());
				resetPreparedResources(request);
				recoveryState.setNextCartridge(null);
				recoveryState.setCurrentCartridge(nextCartridge);
				tapeJobContextState.setTapeCartridge(nextCartridge);
			}

			// Once the full chain has succeeded, later calls return here without locking anything
			// again.
			if(tapeJobContextState.isHasAllResourcesForJob()){
				alerter.l7info(Options.prefixedBy(m365SourceObject, sp), "services.tape.job.same.all");
				return RunJobObjectActionResponse.succeeded();
			}
			TapeCartridge currentCartridge = recoveryState.getCurrentCartridge();
			alerter.l7info(Options.prefixedBy(m365SourceObject, sp, currentCartridge), "services.tape.job.select.resources.start");
			// Passing true makes lockSourceCartridge use the recovery state's current cartridge
			// rather than the execution order state's cartridge.
			RunJobObjectActionResponse response = lockSourceCartridge(request, true);
			if(!response.isOk()){
				return response;
			}
			// The cartridge, its device and the device's assigned transporter are reattached in
			// turn, so the cartridge must have a device. Any failure in this walk ends in the
			// catch below.
			currentCartridge = gr.reattach(recoveryState.getCurrentCartridge());
			TapeDevice tapeDevice = gr.reattach(currentCartridge.getDevice());
			TransporterHost transporter = gr.reattach(tapeDevice.getAssignedTransporter());
			recoveryState.setCurrentCartridgeTransporter(transporter);
			tapeJobContextState.setTapeCartridge(currentCartridge);
			// The order matters: a drive is chosen for the locked cartridge, the cartridge is
			// moved, and transporters are locked last.
			response = selectAndLockSourceTapeDrive(request);
			if(!response.isOk()){
				return response;
			}

			response =  moveTapeCartridge(request);
			if(!response.isOk()){
				return response;
			}

			response = selectAndLockTransporters(request);
			if(!response.isOk()){
				return response;
			}

			// Set only after every step succeeded, so a failed step leaves the flag false and the
			// next call retries the whole chain.
			tapeJobContextState.setHasAllResourcesForJob(true);
			alerter.l7info(Options.prefixedBy(m365SourceObject, sp, currentCartridge), "services.tape.job.select.resources.finished", tapeJobContextState.toBackupLocationString());

			request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
			return response;

		} catch (Throwable t) {
			// Unlike doSelect, any thrown error here also resets prepared resources before
			// reporting failure.
			resetPreparedResources(request);
			alerter.error(t);
			return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.select.resources.failed"));
		}
	}

	/**
	 * Asks the cartridge service for the cartridge that follows the current one and queues it as
	 * the next cartridge. The swap itself happens on the next selectAndLockJobResources call. A
	 * null result fails without touching the state.
	 */
	public RunJobObjectActionResponse selectNextCartridge(RunJobObjectActionRequest request) throws TapeCartridgeServiceException {
		RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
		TapeCartridge nextCartridge = tapeCartridgeService.getNextCartridge(recoveryState.getCurrentCartridge());
		if(nextCartridge == null){
			alerter.l7info(Options.prefixedBy(recoveryState.getCurrentCartridge()), "services.tape.job.next.source.cartridge.not.found", recoveryState.getCurrentCartridge());
			return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.error.reason.next.source.cartridge.not.found"));
		}
		recoveryState.setNextCartridge(nextCartridge);
		return RunJobObjectActionResponse.succeeded();
	}

	/**
	 * Runs the same drive, move and transporter chain as selectAndLockJobResources, without
	 * savepoint-based cartridge switching. The cartridge comes from the execution order state, or
	 * else from the first recovery savepoint. Errors are only logged; prepared resources are not
	 * reset here.
	 */
	public RunJobObjectActionResponse doSelect(RunJobObjectActionRequest request) {
		try {
			Job job = request.getContext().getJob();
			SourceObject dataCenter = request.getContext().getSourceObject();
			TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
			if(tapeJobContextState.isHasAllResourcesForJob()){
				return RunJobObjectActionResponse.succeeded();
			}

			RunJobObjectActionResponse response = lockSourceCartridge(request, false);
			if(!response.isOk()){
				return response;
			}
			response = selectAndLockSourceTapeDrive(request);
			if(!response.isOk()){
				return response;
			}

			response =  moveTapeCartridge(request);
			if(!response.isOk()){
				return response;
			}

			response = selectAndLockTransporters(request);
			if(!response.isOk()){
				return response;
			}

			tapeJobContextState.setHasAllResourcesForJob(true);
			alerter.l7info(Options.prefixedBy(job, dataCenter), "services.tape.job.select.resources.finished", tapeJobContextState.toBackupLocationString());

			request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);

			return response;

		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.failed"));
		}
	}

	/**
	 * Finds the source cartridge and takes an exclusive lock on it, waiting while it is offline or
	 * busy. On success it records the lock and cartridge in the execution order state and may
	 * clear a stale drive selection. It returns stopped if the job stops while waiting, and failed
	 * on timeout or on any thrown error.
	 */
	public RunJobObjectActionResponse lockSourceCartridge(RunJobObjectActionRequest request, boolean isRecoveryToVm) {
		try {
			// getAll required entities

			Job job = request.getContext().getJob();
			// The source object's backup object is looked up by its source vid only so that alarms
			// raised below can name it.
			SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
			BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());

			LockOwner lockOwner = LockOwner.create(job);
			LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;

			// required properties
			TapeCartridgeExecutionOrderState executionOrderState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
			RecoveryBackupFromTapeJobObjectState spState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

			// select cartridge

			TapeCartridge sourceCartridge = null;

			if(isRecoveryToVm){
				sourceCartridge = gr.reattach(spState.getCurrentCartridge());
				if(sourceCartridge == null){
					alerter.l7info("services.tape.job.current.cartridge.not.existing");
					return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.current.cartridge.reason.not.existing"));
				}
			}else{
				sourceCartridge = gr.reattach(executionOrderState.getTapeCartridge());
				if(sourceCartridge == null){
					// When no cartridge has been chosen yet, it falls back to the first cartridge
					// of the first savepoint for recovery. An empty savepoint list throws, and the
					// catch turns that into a failed response.
					sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(spState.getSavepointsForRecovery().get(0));
				}
			}

			alerter.l7info(Options.prefixedBy(sourceObject, sourceCartridge), "services.tape.job.lock.cartridge.start", StringUtils.toString(sourceCartridge));
			LockContainer lockCartridge = null;
			long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
			JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
			JobExecutionStep.WAITING_REASON waitingReason = null;
			// A null cartridge at this point throws, and the catch turns that into a lock failure.
			if (sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
				waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex128(job, sourceBo, sourceCartridge));
			} else {
				HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(sourceCartridge).getType();
				// A lock result already held by this execution means the cartridge is already
				// allocated, so no new lock is taken and no wait starts.
				LockResult lockResult = executionOrderState.getLockResult(hasTypeId, sourceCartridge.getId());
				if (lockResult != null) {
					// current allocated
				} else {
					// The device is refreshed only while no device has been chosen, and the
					// cartridge is reread afterwards so the status check below sees the refreshed
					// state.
					if (executionOrderState.getDeviceVid() == null) {
						refreshDevice(job, gr.reattach(sourceCartridge.getDevice()));
					}

					sourceCartridge = gr.reattach(sourceCartridge);
					if (sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
						waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex128(job, sourceBo, sourceCartridge));
					} else {
						lockCartridge = tapeCartridgeService.lockExclusive(sourceCartridge, lockOwner, lockReason);
						// A partial grant counts as busy and starts the wait loop.
						waitingReason = lockCartridge.areAllGranted() ? null : JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY;
					}
				}
			}

			// Each pass either times out, or sleeps about two minutes and then retries. The step
			// is marked waiting, and email is sent, only when it has no wait start yet, so a
			// single notification covers the whole wait. With a timeout of 600000 ms, the
			// cartridge is checked about every two minutes, and the first check at or after ten
			// minutes from the recorded start fails.
			while (waitingReason != null) {
				if (step.getStartedWaiting() == null) {
					String waitingVid = null;
					if (sourceCartridge != null) {
						waitingVid = InventoryTypeService.toVid(sourceCartridge);
					}
					step = jobExecutionStepService.markWaiting(step, waitingReason, waitingVid, new DateTime(), waitTimeout);
					notifyToEmail(job, sourceObject, waitingReason);
				}
				final long currentTime = new DateTime().getMillis();
				// The elapsed time is measured from the step's stored wait start. A step that was
				// already waiting from an earlier call keeps its original start and may time out
				// sooner.
				if (currentTime - step.getStartedWaiting().getMillis() >= waitTimeout) {
					if (waitingReason == JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE || waitingReason == JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY) {
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex33(job, sourceBo, "common.backup", sourceCartridge, waitTimeout));
					}

					return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.timeout"));
				}

				// 120 one-second sleeps make about two minutes between attempts. The stop flag is
				// checked every second so a stopped job leaves the wait promptly.
				int sleepTime = 1000;
				int countSleep = (120 * 1000) / sleepTime;
				for (int count = 1; count <= countSleep; count++) {
					if(request.getContext().isStopped()){
						return RunJobObjectActionResponse.stopped();
					}
					Thread.sleep(sleepTime);
				}

				if(request.getContext().isStopped()){
					return RunJobObjectActionResponse.stopped();
				}

				// This refreshes the drive recorded in the execution state. When the lookup yields
				// null, refreshDevice runs full drive and library discovery instead.
				refreshDevice(job, InventoryUtils.get(gr, executionOrderState.getDriveVid()));
				sourceCartridge = gr.reattach(sourceCartridge);
				// A cartridge that no longer reattaches is treated like an offline one, waiting
				// for it to be inserted.
				if (sourceCartridge == null || sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
					waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
				} else {
					HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(sourceCartridge).getType();
					LockResult lockResult = executionOrderState.getLockResult(hasTypeId, sourceCartridge.getId());
					if (lockResult != null) {
						waitingReason = null;
					} else {
						lockCartridge = tapeCartridgeService.lockExclusive(sourceCartridge, lockOwner, lockReason);
						waitingReason = lockCartridge.areAllGranted() ? null : JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY;
					}
				}
			}

			// Called on every path that leaves the loop normally, including when no wait ever
			// started.
			jobExecutionStepService.markNotWaiting(step);

			executionOrderState.setLocks(lockCartridge);
			executionOrderState.setTapeCartridge(sourceCartridge);
			// If a drive was chosen earlier but the cartridge is now neither in a library slot nor
			// in that drive, the drive selection is dropped. For a standalone TapeDrive the device
			// vid is also cleared, so later drive selection starts from the device again.
			if (executionOrderState.getDriveVid() != null) {
				TapeCartridgeContainer currentLocation = tapeService.getCartridgeCurrentLocation(sourceCartridge);
				if (!(currentLocation instanceof TapeLibrarySlot)) {
					Drive drive = InventoryUtils.get(gr, executionOrderState.getDriveVid());
					if (!currentLocation.equals(drive)) {
						if (drive instanceof TapeDrive) {
							executionOrderState.setDeviceVid(null);
							executionOrderState.setDriveVid(null);
						} else {
							executionOrderState.setDriveVid(null);
						}
					}
				}
			}
			alerter.l7info(Options.prefixedBy(sourceObject, sourceCartridge), "services.tape.job.lock.cartridge.succeeded");
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.failed"));
		}
	}

	/**
	 * A null device triggers synchronous discovery of all tape drives and then all tape libraries;
	 * errors from those calls propagate to the caller. A known device is refreshed through its job
	 * integration, and every error there is reported and swallowed.
	 */
	protected void refreshDevice(Job job, TapeDevice device) throws TapeDriveServiceException, TapeLibraryServiceException {
		if (device == null) {
			tapeDriveService.discoverAll(DiscoverAllTapeDriveRequest.createSyncRequest(true, job));
			tapeLibraryService.discoverAll(DiscoverAllTapeLibraryRequest.createSyncRequest(job));
		} else {
			try {
				tapeService.getTapeDeviceJobServiceIntegration(device).refreshDeviceBeforeJobRun(job, device);
			} catch (Throwable t) {
				Throwable rootException = Utils.getRootCause(t);
				// The failure reason is chosen in order of preference. A duplicate operation at
				// the root cause replaces the device's exclusive-lock reason. The generic
				// refresh-failed text is used only when neither gives a reason.
				String reason = tapeService.getLockedExclusiveReason(device);
				if (rootException instanceof DuplicateOperationException) {
					reason = Lang.get("services.tape.device.lock.refresh");
				}
				if (reason == null) {
					reason = Lang.get("services.tape.job.refresh.tape.device.reason.failed");
				}
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex2(job, device, reason));
				alerter.l7error(Options.prefixedBy(job, device), "services.tape.job.refresh.tape.device.failed");
				alerter.error(t);
			}
		}
	}

	/**
	 * Returns success at once when the execution state already names an existing drive. Otherwise
	 * it delegates by the kind of device holding the cartridge: standalone drive or library. Any
	 * other device type throws and, like other errors, resets prepared resources and reports the
	 * standalone-drive failure message.
	 */
	protected RunJobObjectActionResponse selectAndLockSourceTapeDrive(RunJobObjectActionRequest request) {
		try {
			JobRunContext context = request.getParentContext();
			TapeCartridgeExecutionOrderState executionOrderState = getJobTapeActionState(context);
			Drive sourceDrive = InventoryUtils.get(gr, executionOrderState.getDriveVid());
			if (sourceDrive != null) {
				return RunJobObjectActionResponse.succeeded();
			}

			TapeDevice sourceDevice = tapeService.getSourceDevice(executionOrderState.getTapeCartridge().getId());
			if (tapeService.isStandaloneDrive(sourceDevice)) {
				return selectAndLockTapeStandaloneDrive(request);
			} else if (tapeService.isLibrary(sourceDevice)) {
				return selectAndLockByLibrary(request);
			}
			throw new FeatureNotSupportedException("Target backup location not supported");
		} catch (Throwable t) {
			alerter.error(t);
			resetPreparedResources(request);
			return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.select.standalone.drive.failed"));
		}
	}

	/**
	 * Rereads the cartridge by id and casts its source device to a library, so it expects a
	 * library-held cartridge. It tries a drive already holding the cartridge first, then the
	 * empty-drive helper, then the occupied-drive helper. It returns null when none of them yields
	 * a locked drive.
	 */
	@Override
	public TapeLibraryDrive findAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws Exception {
		Job job = request.getParentContext().getJob();
		TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(request.getParentContext());

		TapeCartridge sourceCartridge = tapeCartridgeService.getById(tapeCartridgeState.getTapeCartridge().getId());
		LockOwner lockOwner = LockOwner.create(job);
		LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
		TapeLibrary tapeLibrary = (TapeLibrary) tapeService.getSourceDevice(sourceCartridge.getId());

		// A drive that already holds the cartridge is reused, and its result is returned even when
		// it is null, without trying the other drives.
		TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(sourceCartridge);
		if (drive != null) {
			return tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
		}

		TapeLibraryDrive lockedDrive = findAndLockLowestEmptyTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
		if (lockedDrive != null) {
			return lockedDrive;
		}

		lockedDrive = findAndLockLowestOccupiedTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
		if (lockedDrive != null) {
			return lockedDrive;
		}

		return null;
	}
}
