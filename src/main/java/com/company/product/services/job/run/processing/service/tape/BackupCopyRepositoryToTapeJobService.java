/*
 * Picks, locks and prepares the tape resources a backup copy to tape job writes to, one step after
 * another, for each source object. doSelect runs a fixed chain: choose a cartridge, find its
 * device, lock transporters, allocate bandwidth, lock a drive, move the cartridge, erase it if
 * needed and initialise it if empty. The steps share the parent context's
 * TapeCartridgeExecutionOrderState, which holds the chosen cartridge, its locks, the device and
 * drive VIDs, the erased cartridges and the all-resources flag. Each later step reads what an
 * earlier step stored there, so the order cannot change. When selectTargetTapeDevice,
 * selectAndLockTargetTapeDrive, checkAndEraseCartridge or checkAndInitTapeCartridge fails, it
 * resets the prepared resources and returns a failed response instead of throwing.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError189;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex32;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

/**
 * Selects and prepares the target tape resources (cartridge, device, drive) for a backup copy to tape job.
 */
@Service
public class BackupCopyRepositoryToTapeJobService extends AbstractTapeJobService
{

  public BackupCopyRepositoryToTapeJobService()
  {
  }

  /**
   * Returns at the first step whose response is not OK, so that step's status (failed, stopped and
   * so on) goes back to the caller unchanged. Any Throwable is logged and turned into a failed
   * response that names the target storage.
   */
  public RunJobObjectActionResponse doSelect(RunJobObjectActionRequest request)
  {
    try
    {
      final Job job = request.getContext().getJob();
      final SourceObject sourceObject = request.getContext().getSourceObject();
      final TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

      final String targetTimezoneId = null;
      final DateTimeZone targetTimezone = targetTimezoneId != null && !targetTimezoneId.isEmpty()
          ? DateTimeZone.forTimeZone(TimeZone.getTimeZone(targetTimezoneId))
          : null;
      // This time is handed on as the job run datetime: it decides new-cartridge selection and
      // expiry-based erasing further down.
      final DateTime nowTz = targetTimezone == null ? DatetimeUtils.getCurrentDatetime()
          : DatetimeUtils.getCurrentDatetimeInTz(targetTimezone);

      final TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
      // Once every step has succeeded the shared state keeps this flag, so a later call for the
      // same parent context returns at once and does not lock anything a second time.
      if (tapeJobContextState.isHasAllResourcesForJob())
      {
        return RunJobObjectActionResponse.succeeded();
      }

      // A non-null UUID makes determineCartridgeToUse insist on a fresh empty cartridge, and it is
      // passed on to initialisation as the previous cartridge's UUID.
      final String prevCartridgeUuid = tapeJobContextState.getPreviousCartridgeUuid();

      RunJobObjectActionResponse response;

      response = selectAndLockTargetTapeCartridge(request, prevCartridgeUuid, nowTz);
      if (!response.isOk())
      {
        return response;
      }

      // The device is derived from the cartridge chosen just before, so this step must come after
      // cartridge selection.
      response = selectTargetTapeDevice(request);
      if (!response.isOk())
      {
        return response;
      }

      // BEGIN->Library
      response = selectAndLockTransporters(request);
      if (!response.isOk())
      {
        return response;
      }

      response = allocateBandwidth(request);
      // Only an explicit failure stops the chain here; any other non-OK outcome from bandwidth
      // allocation carries on to drive selection.
      if (response.isFail())
      {
        return response;
      }

      // Drive selection reads the device VID stored by selectTargetTapeDevice.
      response = selectAndLockTargetTapeDrive(request);
      if (!response.isOk())
      {
        return response;
      }

      response = moveTapeCartridge(request);
      if (!response.isOk())
      {
        return response;
      }
      // END->Library

      response = checkAndEraseCartridge(request, nowTz);
      if (!response.isOk())
      {
        return response;
      }

      response = checkAndInitTapeCartridge(request, prevCartridgeUuid);
      if (!response.isOk())
      {
        return response;
      }

      // Set only after every step has succeeded, so a partial run is redone on the next call.
      tapeJobContextState.setHasAllResourcesForJob(true);
      alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage), "services.tape.select.target.backup.location.finished",
          tapeJobContextState.toBackupLocationString());

      // The response returned is the one from initialisation, which is success at this point.
      request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);

      return response;
    }
    catch (final Throwable t)
    {
      alerter.error(t);
      return RunJobObjectActionResponse.failed().setReason(Lang.get("services.tape.select.target.cartridge.failed", getTargetTapeBackupStorage(request)));
    }
  }

  /**
   * Loops until a cartridge is locked, the context is stopped or the wait timeout passes. Each
   * round asks determineCartridgeToUse for a lock. On success it records the lock and the
   * cartridge in the shared state. Otherwise it marks the step as waiting for a new tape and
   * sleeps about two minutes before trying again. It returns succeeded, stopped or a timeout
   * failure.
   */
  public RunJobObjectActionResponse selectAndLockTargetTapeCartridge(final RunJobObjectActionRequest request, final String prevCartridgeUuid,
      final DateTime jobRunDatetime) throws Throwable
  {
    final Job job = request.getContext().getJob();
    final SourceObject sourceObject = request.getContext().getSourceObject();
    final BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
    JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());

    final SelectBackupModeResponse backupModeResponse = request.getContext().getActionState(SelectBackupModeResponse.class);
    // isFullSp is used only in the start log line; the cartridge choice itself reads the
    // full-backup flag from the shared state.
    final boolean isFullSp = backupModeResponse.isFullBackup();

    final TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);

    TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);

    if (targetCartridge != null)// už máme kazetu(lze zjistit thread restore job actions z instance joba)
    {
      alerter.l7info(Options.prefixedBy(job, sourceObject), "services.tape.select.target.cartridge.reuse", StringUtils.toString(targetCartridge));
      return RunJobObjectActionResponse.succeeded();// je předpoklad pro další akci
    }
    final TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

    // Auto-add of free tapes exists only for media pools; for a device the flag logs as false.
    final boolean autoAddFreeTape = tapeService.isMediaPool(targetStorage) ? ((TapeMediaPool) targetStorage).getAutoAddFreeTapes().booleanValue() : false;
    alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage), "services.tape.select.target.cartridge.start", job.getJobOptions().getTapeAppending(),
        isFullSp, tapeJobContextState.isAllFullBackup(), prevCartridgeUuid, autoAddFreeTape);

    LockContainer lockCartridge = null;

    final long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
    // Stop is checked before and after every blocking call, so a stopped job returns stopped
    // rather than holding a lock or waiting on.
    while (!request.getContext().isStopped())
    {
      // --------
      final LockResult lockResult = determineCartridgeToUse(request, prevCartridgeUuid, jobRunDatetime);

      if (request.getContext().isStopped())
      {
        return RunJobObjectActionResponse.stopped();
      }

      if (lockResult != null)
      {
        // Wraps the single lock result together with its first blocking lock info; the container
        // is stored in the shared state only once a cartridge has been chosen.
        lockCartridge = new LockContainer(CollectionUtils.arl(lockResult), lockResult.getFirstBlockingLockInfo());
        targetCartridge = gr.get(TapeCartridge.class, lockResult.getId());
      }

      JobExecutionStep.WAITING_REASON waitingReason;
      // targetCartridge can only be non-null here if this round produced a lock, because earlier
      // rounds continue only while it is null.
      if (targetCartridge == null)
      {
        waitingReason = JobExecutionStep.WAITING_REASON.WAITING_NEW_TAPE;
      }
      else
      {
        waitingReason = null;
      }

      if (request.getContext().isStopped())
      {
        return RunJobObjectActionResponse.stopped();
      }

      if (waitingReason == null) // máme cartridge
      {
        if (request.getContext().isStopped())
        {
          return RunJobObjectActionResponse.stopped();
        }

        // Clears any waiting state left by earlier rounds before the cartridge is recorded.
        jobExecutionStepService.markNotWaiting(step);

        final TapeCartridge previousCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
        // When the context does not yet hold this cartridge and the cartridge is already in a
        // library drive, that drive is saved as the cartridge's previous container VID before the
        // cartridge is stored.
        if (previousCartridge == null || previousCartridge != null && !previousCartridge.equals(targetCartridge))
        {
          final TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(targetCartridge);
          if (drive != null)
          {
            targetCartridge = tapeCartridgeService.updatePreviousContainerVid(targetCartridge, InventoryTypeService.toVid(drive));
          }
        }

        // Reattached after the possible update so the stored instance is the current persistent
        // one.
        targetCartridge = gr.reattach(targetCartridge);
        tapeJobContextState.setLocks(lockCartridge);
        tapeJobContextState.setTapeCartridge(targetCartridge);
        alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage), "services.tape.select.target.cartridge.finished",
            StringUtils.toString(targetCartridge));
        return RunJobObjectActionResponse.succeeded();
      }

      // --------
      // TODO optimalizace spánku, ale spíš bude lepší reagovat na lock update
      if (step.getStartedWaiting() == null)
      {
        step = jobExecutionStepService.markWaiting(step, waitingReason, null, new DateTime(), waitTimeout);
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError189(job));
        notifyToEmail(job, sourceObject, waitingReason);
      }
      else
      {
        // TODO update message v tabulce execution joba
        step = jobExecutionStepService.markWaiting(step, waitingReason, null, null, null);
      }

      // ---------
      // TODO optimalizace spánku, ale spíš bude lepší reagovat na lock update
      final DateTime now = new DateTime();
      // Elapsed wait is counted from the first waiting mark, not from this round. Example: a
      // waitTimeout of 600000 ms gives roughly five rounds of two minutes before the timeout
      // failure.
      if (now.getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout) // v ms
      {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex32(job, sourceBo, waitTimeout));
        alerter.l7error(Options.prefixedBy(job, targetStorage, targetCartridge), "services.tape.select.target.cartridge.timeout");
        return RunJobObjectActionResponse.failed(Lang.get("services.tape.select.target.cartridge.timeout"));
      }
      else
      {
        final int sleepTime = 1000;
        // 120000 / 1000 gives 120 one-second sleeps, so a stop request is seen within about a
        // second.
        final int countSleep = 120000 / sleepTime;// 2 minuty
        for (int count = 1; count <= countSleep; count++)
        {
          if (request.getContext().isStopped())
          {
            return RunJobObjectActionResponse.stopped();
          }
          // POTENCIONÁLNÍ BUG, pokud odpočinek nebude přerušitelný, přestane reagovat na force stop
          Thread.sleep(sleepTime);
        }

        if (request.getContext().isStopped())
        {
          return RunJobObjectActionResponse.stopped();
        }

        // A standalone drive is refreshed after each wait so a tape inserted meanwhile can be
        // found by the next round.
        if (tapeService.isDevice(targetStorage) && tapeService.isStandaloneDrive((TapeDevice) targetStorage))
        {
          tapeService.getTapeDeviceJobServiceIntegration((TapeDevice) targetStorage).refreshDeviceForNewTape(job, (TapeDevice) targetStorage);
        }
      }
    }

    return RunJobObjectActionResponse.stopped();
  }

  /**
   * Returns a lock on the cartridge to write to, or null when none can be locked, which makes the
   * caller wait. The branches, in priority order: a previous cartridge UUID given; the
   * ALWAYS_START_WITH_NEW_TAPE option; START_FULL_BACKUP_WITH_NEW_TAPE when every backup is full;
   * otherwise appending to an earlier cartridge. Each branch first reuses a lock the shared state
   * already holds for the context's cartridge.
   */
  private LockResult determineCartridgeToUse(final RunJobObjectActionRequest request, final String prevCartridgeUuid, final DateTime jobRunDatetime)
      throws Exception
  {
    final Job job = gr.reattach(request.getContext().getJob());
    final JobOptions jobOptions = gr.reattach(request.getContext().getJob().getJobOptions());
    final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
    final BackupObject targetBo = getTargetBackupObject(sourceObject.getTargetVid());// může neexistovat
    // The job owns every lock taken here, with the backup copy job run reason.
    final LockOwner lockOwner = LockOwner.create(request.getContext().getJob());
    final LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
    final TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);
    final TapeCartridgeExecutionOrderState jobTapeState = getJobTapeActionState(request.getParentContext());

    LockResult lockResult = null;
    if (prevCartridgeUuid != null) // byla pouzita kazeta, kterou pozadoval job.
    {
      final TapeCartridge previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
      if (previousTargetCartridge != null)
      {
        final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
        lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId().longValue());

        // The held cartridge is reused only if it still has no backups and its previous UUID
        // matches the requested one; otherwise a new empty cartridge is locked.
        if (lockResult != null && !previousTargetCartridge.hasBackups() && prevCartridgeUuid.equals(previousTargetCartridge.getPreviousUuid()))
        {
          // tuto kazetu jsme uz pouzili a stale drzime lock
          return lockResult;
        }
      }

      return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);
    }
    else if (JobOptions.TAPE_APPENDING.ALWAYS_START_WITH_NEW_TAPE == jobOptions.getTapeAppending())
    {
      final TapeCartridge previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
      if (previousTargetCartridge != null)
      {
        final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
        lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId().longValue());
        if (lockResult != null)
        {
          return lockResult;
        }
      }

      // s novou karu se pracuje vzdy
      return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);
    }
    else if (JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE == jobOptions.getTapeAppending() && jobTapeState.isAllFullBackup())
    {
      final TapeCartridge previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
      if (previousTargetCartridge != null)
      {
        final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
        lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId().longValue());
        if (lockResult != null)
        {
          return lockResult;
        }
      }

      return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);
    }
    else
    {
      // najit posledni melo byt pres non null
      TapeCartridge previousTargetCartridge;
      // With no target backup object only the context cartridge, then the job's last used
      // cartridge, are candidates.
      if (targetBo == null)
      {
        // kdyz potrebuju 2x za sebou vic objektu z jednoho zdroje tak
        // kontroluj cilovou BackupObect navazujici job a job - mohl byt pouzit i jiny zdroj z kde jsi jeste cart nepouzit
        previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
        if (previousTargetCartridge == null)
        {
          previousTargetCartridge = getLastTargetCartridgeInJob(job);// posledni pouzita pri behu joba
          if (previousTargetCartridge != null && !validatePreviousTargetCartridge(job, sourceObject, targetStorage, previousTargetCartridge))
          {
            previousTargetCartridge = null;
          }
        }
      }
      else
      {
        // Example: if the target backup object's cartridge lies outside the target storage,
        // validation logs it and fails. The job's last used cartridge is tried next, and that one
        // is validated too.
        previousTargetCartridge = getTargetTapeCartridge(targetBo);// pro predchozi cilovou bude pouzita
        if (previousTargetCartridge != null && !validatePreviousTargetCartridge(job, sourceObject, targetStorage, previousTargetCartridge))
        {
          previousTargetCartridge = null;
        }

        if (previousTargetCartridge == null)
        {
          previousTargetCartridge = getLastTargetCartridgeInJob(job); // posledni pouzita pri behu joba
          if (previousTargetCartridge != null && !validatePreviousTargetCartridge(job, sourceObject, targetStorage, previousTargetCartridge))
          {
            previousTargetCartridge = null;
          }
        }
      }

      if (previousTargetCartridge != null)
      {
        final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
        lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId().longValue());
        if (lockResult == null)
        {
          // A busy cartridge is only logged; the exclusive lock is still attempted, and when it
          // cannot be had the fallbacks below run.
          final LockingConstants.LOCK_REASON busy = tapeCartridgeService.isLocked(previousTargetCartridge);
          if (busy != null)
          {
            alerter.l7info(Options.prefixedBy(job, targetStorage, previousTargetCartridge), "services.tape.select.target.cartridge.previous.busy", busy,
                StringUtils.toString(previousTargetCartridge));
          }

          lockResult = tapeCartridgeService.lockGrantedExclusive(previousTargetCartridge, lockOwner, lockReason);
        }
      }

      if (lockResult == null)
      { // tak najdi kazetu po backupech jako ze stejneho objektu...
        // Next fallback is a cartridge of the storage that is in a has-backup state, before a new
        // empty one is taken.
        lockResult = tapeCartridgeService.selectAndLockCartridgeHasBackupState(targetStorage, lockOwner, lockReason);
      }

      if (lockResult == null) // kdyz zadna vhodna kazeta neexistuje tak bere volnou
      {
        return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);

      }
      else
      {
        return lockResult;
      }
    }
  }

  /**
   * Resolves the storage VID that updateLastTarget stored on the job; it is read as a tape
   * cartridge.
   */
  private TapeCartridge getLastTargetCartridgeInJob(final Job job)
  {
    return InventoryUtils.get(gr, job.getLastBackupObjectStorageVid());
  }

  /**
   * Rejects a candidate that lies outside the target storage or that the cartridge service says
   * cannot take more data, logging which of the two applied.
   */
  private boolean validatePreviousTargetCartridge(final Job job, final SourceObject sourceObject, final TargetTapeBackupStorage targetStorage,
      final TapeCartridge previousTargetCartridge)
  {
    if (tapeCartridgeService.isOutsideTargetStorage(previousTargetCartridge, targetStorage))
    {
      alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage), "services.tape.select.target.cartridge.previous.outside",
          CommonUtils.getNoneOnEmptyName(previousTargetCartridge), StringUtils.toString(previousTargetCartridge));
      return false;
    }

    if (!tapeCartridgeService.validToContinueWriteDataToPreviousCartridge(previousTargetCartridge))
    {
      alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage), "services.tape.select.target.cartridge.previous.invalid",
          CommonUtils.getNoneOnEmptyName(previousTargetCartridge), StringUtils.toString(previousTargetCartridge));
      return false;
    }

    return true;
  }

  /**
   * Throws for jobs whose target is not tape; the catch turns that into a failed response.
   * Otherwise it looks up the device the context's cartridge is assigned to and stores its VID in
   * the shared state.
   */
  public RunJobObjectActionResponse selectTargetTapeDevice(final RunJobObjectActionRequest request)
  {
    try
    {
      final JobRunContext context = request.getParentContext();
      final Job job = request.getContext().getJob();

      if (job.getTargetStorageType() != Job.TARGET_STORAGE_TYPE.TAPE)
      {
        throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
      }

      TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(context);

      final TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
      final TapeDevice targetTapeDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);

      tapeCartridgeState.setDeviceVid(InventoryTypeService.toVid(targetTapeDevice));

      return RunJobObjectActionResponse.succeeded();
    }
    catch (final Throwable t)
    {
      alerter.error(t);
      resetPreparedResources(request);
      return RunJobObjectActionResponse.failed(Lang.get("services.tape.select.target.tape.device.failed"));
    }
  }

  /**
   * A drive VID already in the shared state means an earlier call locked a drive, so it succeeds
   * at once. Otherwise the device stored by selectTargetTapeDevice decides between the standalone
   * and the library path.
   */
  public RunJobObjectActionResponse selectAndLockTargetTapeDrive(final RunJobObjectActionRequest request)
  {
    // v teto actione se zjistuje a rezervuje vhodny device
    try
    {
      final JobRunContext context = request.getParentContext();
      final TapeCartridgeExecutionOrderState executionOrderState = getJobTapeActionState(context);
      if (executionOrderState.getDriveVid() != null)
      {
        return RunJobObjectActionResponse.succeeded();
      }

      final TapeDevice targetTapeDevice = InventoryUtils.get(gr, executionOrderState.getDeviceVid());

      if (tapeService.isStandaloneDrive(targetTapeDevice))
      {
        return selectAndLockTapeStandaloneDrive(request);
      }
      else
      {
        return selectAndLockByLibrary(request);
      }
    }
    catch (final Throwable t)
    {
      alerter.error(t);
      resetPreparedResources(request);
      return RunJobObjectActionResponse.failed(Lang.get("services.tape.select.target.tape.drive.failed"));
    }
  }

  /**
   * Library path: reloads the cartridge by id and reads the device VID as a tape library.
   * Preference order: the drive already holding the cartridge, then the lowest empty drive, then
   * the lowest occupied drive. Null may come back when nothing can be locked.
   */
  @Override
  public TapeLibraryDrive findAndLockTapeLibraryDrive(final RunJobObjectActionRequest request)
      throws TapeLibraryServiceException, TapeCartridgeServiceException
  {
    final JobRunContext context = request.getParentContext();
    final Job job = context.getJob();
    final LockOwner lockOwner = LockOwner.create(job);
    final LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
    final TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(context);
    final TapeCartridge targetCartridge = tapeCartridgeService.getById(tapeCartridgeState.getTapeCartridge().getId());
    final TapeLibrary tapeLibrary = InventoryUtils.get(gr, tapeCartridgeState.getDeviceVid());
    final TapeLibraryDrive tapeLibraryDrive = tapeLibraryService.getDriveByInsertedCartridge(targetCartridge);
    TapeLibraryDrive lockedDrive = null;

    // If the drive already holding the cartridge cannot be locked, the search skips empty drives
    // and goes straight to occupied ones.
    if (tapeLibraryDrive != null) // pokud už v nějaké mechanice žije
    {
      lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, tapeLibraryDrive, lockOwner, lockReason);
    }
    else
    {
      lockedDrive = findAndLockLowestEmptyTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
    }

    if (lockedDrive != null)
    {
      return lockedDrive;
    }

    return findAndLockLowestOccupiedTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
  }

  /**
   * Decides whether the chosen cartridge must be erased before writing, erases it through the
   * device integration and records its id as erased in the shared state. The boxing suppression
   * covers passing the boolean to the log call.
   */
  @SuppressWarnings("boxing")
  public RunJobObjectActionResponse checkAndEraseCartridge(final RunJobObjectActionRequest request, final DateTime jobRunDatetime)
  {
    try
    {
      final JobRunContext context = request.getParentContext();
      final Job job = context.getJob();
      final SourceObject sourceObject = request.getContext().getSourceObject();
      final TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);
      final TapeCartridgeExecutionOrderState tapeBackupState = getJobTapeActionState(context);

      TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
      alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.starts",
          StringUtils.toString(targetCartridge));

      boolean needToErase = false;
      // The first matching case wins: an empty cartridge is never erased, a backup-empty or
      // marked-free one always is. A cartridge with backups is erased at most once per job run,
      // since erased ids are remembered.
      if (targetCartridge.isEmpty())
      {
        needToErase = false;
      }
      else if (TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY == targetCartridge.getState())
      {
        needToErase = true;
        alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.empty.backups");
      }
      else if (targetCartridge.isMarkedAsFree())
      {
        needToErase = true;
        alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.marked.as.free",
            targetCartridge.getMarkedAsFreeDate());
      }
      else if (targetCartridge.hasBackups() && !tapeBackupState.isErasedCartridge(targetCartridge.getId()))
      {
        // Expiry-based erasing needs the system setting to parse as true. Example: setting true
        // and every backup on the cartridge expired at the job run time, so it is erased.
        final String autoErase = settingsService.getValue("system.tape.auto.erase.expired");
        if (Boolean.parseBoolean(autoErase))
        {
          needToErase = tapeBackupService.canEraseCartridge(targetCartridge, jobRunDatetime).isCanErase();
          if (needToErase)
          {
            alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.all.expired");
          }
        }

        // Even without expiry, a full cartridge holding only incomplete savepoints is erased.
        if (!needToErase && TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL == targetCartridge.getState()
            && tapeBackupService.canEraseFullCartridgeContainOnlyIncompleteSavepoint(targetCartridge))
        {
          needToErase = true;
          alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.incomplete.backups");
        }
      }

      if (needToErase)
      {
        final TapeDevice targetDevice = gr.reattach(targetCartridge.getDevice());

        tapeService.getTapeDeviceJobServiceIntegration(targetDevice).eraseCartridge(job, targetCartridge);
        tapeBackupState.eraseCartridge(targetCartridge.getId());
      }

      alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.finished", needToErase);
      return RunJobObjectActionResponse.succeeded();
    }
    catch (final Throwable t)
    {
      alerter.error(t);
      resetPreparedResources(request);
      return RunJobObjectActionResponse.failed(Lang.get("services.tape.erase.tape.cartridge.failed"));
    }
  }

  /**
   * An empty cartridge is initialised, linked to prevUuid, stored back in the shared state and
   * added to the media pool if needed. A non-empty cartridge is accepted only when no previous
   * UUID was requested. On success the cartridge becomes the job's last target.
   */
  public RunJobObjectActionResponse checkAndInitTapeCartridge(final RunJobObjectActionRequest request, final String prevUuid)
  {
    try
    {
      final JobRunContext context = request.getParentContext();
      final Job job = context.getJob();
      final SourceObject sourceObject = request.getContext().getSourceObject();
      final TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

      TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
      alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.initialize.tape.cartridge.starts", prevUuid,
          targetCartridge.toShortString());

      boolean needToInit = false;
      if (targetCartridge.isEmpty())
      {
        needToInit = true;
        final TapeDevice targetDevice = gr.reattach(targetCartridge.getDevice());

        // The initialised cartridge returned by the device integration replaces the local one, and
        // it is the one stored in the state.
        targetCartridge = tapeService.getTapeDeviceJobServiceIntegration(targetDevice).initCartridge(job, targetCartridge, prevUuid);

        final TapeCartridgeExecutionOrderState tapeBackupState = getJobTapeActionState(context);
        tapeBackupState.setTapeCartridge(targetCartridge);
        // A freshly initialised cartridge is recorded as erased, so later erase checks in this job
        // run do not erase it.
        tapeBackupState.eraseCartridge(targetCartridge.getId());

        if (tapeService.isMediaPool(targetStorage) && targetCartridge.getMediaPool() == null)
        {
          alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.initialize.tape.cartridge.add.to.mediapool");
          tapeCartridgeService.updateMediapool(targetCartridge.getId(), (TapeMediaPool) targetStorage);
        }
      }
      else
      {
        // A continuation from a previous cartridge needs an empty one. Anything else is logged and
        // thrown, so the catch resets resources and fails.
        if (prevUuid != null && !prevUuid.isEmpty())
        {
          alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.initialize.tape.cartridge.invalid.cartridge",
              StringUtils.toString(targetCartridge));
          throw new Exception();
        }
      }

      alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetCartridge), "services.tape.initialize.tape.cartridge.finished", needToInit,
          targetCartridge.toShortString());
      // This stored VID is what getLastTargetCartridgeInJob reads when a later selection appends.
      updateLastTarget(job, sourceObject, targetStorage, targetCartridge);
      return RunJobObjectActionResponse.succeeded();
    }
    catch (final Throwable t)
    {
      alerter.error(t);
      resetPreparedResources(request);
      return RunJobObjectActionResponse.failed(Lang.get("services.tape.initialize.tape.cartridge.failed"));
    }
  }

  /**
   * Saves the cartridge VID on a reattached copy of the job inside a gr.write block, flushing at
   * once, then logs the stored VID.
   */
  private void updateLastTarget(final Job job, final SourceObject sourceObject, final TargetTapeBackupStorage targetStorage,
      final TapeCartridge targetBackupObjectStorage) throws Exception
  {
    gr.write(() -> {
      Job localJob = gr.reattach(job);
      localJob.setLastBackupObjectStorageVid(InventoryTypeService.toVid(targetBackupObjectStorage));
      gr.saveAndFlush(localJob);
    });

    alerter.l7info(Options.prefixedBy(job, sourceObject, targetStorage, targetBackupObjectStorage), "services.tape.initialize.tape.cartridge.last.target",
        InventoryTypeService.toVid(targetBackupObjectStorage));
  }

}
