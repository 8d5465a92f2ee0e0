/*
 * Runs one job object of a backup-copy job whose target is tape. It chooses which source
 * savepoints to copy onto the current cartridge and which tape savepoints expire. It marks the
 * cartridge as writing before the plugin call, and afterwards records activity events, free space,
 * cartridge state and expiry dates. The parent run context captured in run is later read by
 * collectAffectedSavepoints, cleanup and stop, so run must come first. The expiry map and
 * never-expired set filled while selecting savepoints are consumed by doAfterCopySavepoints. When
 * a write ends because the cartridge is full or write-protected, the cartridge is ejected,
 * resources are selected again and savepoint creation restarts on another tape.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the per-run fields below are not shared
 * between job objects that obtain separate beans.
 */
@Component(BackupCopyToTapeDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupCopyToTapeDataCopy extends AbstractTapeBackupCopyDataCopy implements SupportsCleanupJoRun {

    /**
     * Also used as the component name in the annotation above, so lookups by this constant resolve
     * to this class.
     */
    public static final String BEAN_NAME = "BackupCopyToTapeDataCopy";

    /**
     * Maps a savepoint creation time to its expiry date. It is replaced by the survivor
     * calculation in rule-set mode, or cleared and refilled for custom retention in
     * doAfterCopySavepoints, then passed to updateExpiredDate.
     */
    private Map<DateTime, DateTime> expiredMap = new HashMap<>();
    /**
     * Creation times of savepoints that never expire; tape savepoints listed here are kept out of
     * the expired-today list.
     */
    private Set<DateTime> neverExpiredList = new HashSet<>();

    /**
     * Set in run from the request's parent context and null before that; cleanup and stop check
     * for null, but collectAffectedSavepoints dereferences it directly.
     */
    private JobRunContext jobRunContext;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Stored before delegating, because later callbacks on this instance (savepoint selection,
        // cleanup, stop) read the parent context from this field rather than from their own
        // arguments.
        this.jobRunContext = request.getParentContext();
        return super.run(request);
    }

    @Override
    protected void assertSupportedJob(Job job) throws JobRunnerException {
        // First limits the job type to BACKUP_COPY through the inherited check, then also requires
        // a TAPE target storage type, otherwise it fails with a localized "not supported" message.
        super.assertSupportedJob(job, CollectionUtils.set(Job.TYPE.BACKUP_COPY));

        if (!Job.TARGET_STORAGE_TYPE.TAPE.equals(job.getTargetStorageType())) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    @Override
    protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups, BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage, JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode) {
        // Always false, so the source savepoint type is never adopted, whatever the storages or
        // retention mode.
        return false;
    }

    @Override
    protected boolean isTargetIncrementalWithFullBackup(StorageType targetStorageType) {
        // Always true, whatever the storage type: tape targets are treated as incremental with
        // full backups.
        return true;
    }

    /**
     * Returns the pair (savepoints to copy, tape savepoints expiring today). Forever retention or
     * runs that create savepoints with an expiration date use the first branch; rule-set retention
     * asks the savepoint service for survivors; any other mode leaves both lists empty.
     */
    @Override
    public Pair<List<Savepoint>/*copy*/, List<Savepoint>/*expired*/> collectAffectedSavepoints(final SourceObject jobObject, final boolean isIncrementalWithFullBackups, final boolean fullBackup, final JobObjectRunContext jobObjectRunContext, final RunJobObjectActionRequest request) throws Exception {
        final SourceObject jO = gr.reattach(jobObject);
        final Job job = jO.getJob();

        final BackupObject targetBo = getTargetBo(jO);
        List<Savepoint> sourceSavepoints = getSourceBo(jO).getSavepoints();
        // Without a target backup object the tape is treated as empty, so every source savepoint
        // counts as missing.
        List<Savepoint> targetSavepoints = targetBo == null ? new ArrayList<>(0) : tapeBackupService.getCompletedSavepoints(targetBo);

        // Collects info lines that are closed with "]" and logged once at the end of the method.
        StringBuilder logBuilder = new StringBuilder("[");
        List<Savepoint> spToCopyList = new ArrayList<>();
        List<Savepoint> expiredTodayList = new ArrayList<>();

        //INCREMENTAL BACKUPS WITH RETENTION
        boolean hasCustomRetentionSetting = jobRunContext.hasCustomRetentionSetting();
        JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, hasCustomRetentionSetting);
        // Both values depend on whether this run carries its own custom retention setting.
        boolean isJobRunCreateSavepointWithExpirationDate = isJobRunCreateSavepointWithExpirationDate(job, hasCustomRetentionSetting);

        if (isForever(savepointRetentionMode) || isJobRunCreateSavepointWithExpirationDate) {
            // Inside the outer branch a non-forever mode implies the expiration-date flag is true,
            // so this reduces to "not forever and schedule retention". Forever, or expiration-date
            // runs without schedule retention, take the plain copy-missing branch instead.
            if (!isForever(savepointRetentionMode) && (job.getScheduleRetention() || !isJobRunCreateSavepointWithExpirationDate)) {
                try {
                    // Creation times of tape savepoints; membership uses DateTime equality.
                    Set<DateTime> targetSpSet = new HashSet<DateTime>();
                    for (Savepoint s : targetSavepoints) {
                        targetSpSet.add(s.getCreated());
                    }
                    logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info", String.join(", ", sourceSavepoints.stream().map(s1 -> s1.toShortString()).collect(Collectors.toList())), targetSpSet));


                    for (Savepoint sp : sourceSavepoints) {

                        // Compares by millis against savepoints already queued, so a savepoint
                        // added earlier as part of another savepoint's chain is not checked or
                        // added a second time.
                        boolean isExist = spToCopyList.stream().anyMatch(t -> t.getCreated().getMillis() == sp.getCreated().getMillis());

                        // add sp to target which is not in target
                        if (!isExist && !targetSpSet.contains(sp.getCreated())) {
                            // need to check retention and need to create savepoint chain
                            List<Savepoint> savepoints = getDependSavepointChain(isIncrementalWithFullBackups, jobRunContext, targetSpSet, sp);
                            // The chain comes back empty when retention would already have run out
                            // by the job start.
                            if (savepoints.size() > 0) {
                                spToCopyList.addAll(savepoints);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure is logged and swallowed: the copy list keeps whatever was added
                    // before the failure and the expired list stays empty.
                    alerter.error(t); // log error, but continue
                }

            } else {
                // Copies each source savepoint whose creation millis match no tape savepoint.
                // Example: source t1, t2, t3 and tape t1 yield t2, t3. Comparing millis ignores
                // the time zone that DateTime equality would also check.
                spToCopyList.addAll(sourceSavepoints.stream().filter(sourceSp -> (targetSavepoints.stream().noneMatch(targetSp -> targetSp.getCreated().getMillis() == sourceSp.getCreated().getMillis()))).collect(Collectors.toList()));
            }
        } else if (isRuleSet(savepointRetentionMode)) {
            // Candidate map keyed by creation time: tape savepoints first, then source savepoints
            // not yet on tape.
            Map<DateTime, Savepoint> timestampSavepointMap = new HashMap(sourceSavepoints.size());
            // The empty map is never written to, because puts only happen when a target backup
            // object exists.
            Map<DateTime, Savepoint> targetTimestampSavepointMap = targetBo == null ? Collections.emptyMap() : new HashMap(targetSavepoints.size());

            if (targetBo != null) {
                for (Savepoint targetSavepoint : targetSavepoints) {
                    timestampSavepointMap.put(targetSavepoint.getCreated(), targetSavepoint);
                    targetTimestampSavepointMap.put(targetSavepoint.getCreated(), targetSavepoint);
                }
            }
            for (Savepoint sourceSavepoint : sourceSavepoints) {
                if (!targetTimestampSavepointMap.containsKey(sourceSavepoint.getCreated())) {
                    if (isIncrementalWithFullBackups) {
                        // Only source savepoints still missing from tape are retyped, and the type
                        // follows this run's full/incremental flag; this changes the loaded
                        // savepoint objects in place.
                        sourceSavepoint.setType(fullBackup ? Savepoint.TYPE.FULL : Savepoint.TYPE.INCREMENTAL);
                    }
                    timestampSavepointMap.put(sourceSavepoint.getCreated(), sourceSavepoint);
                }
            }
            // Retention is applied from the creation time of the last element of the tape list, or
            // from null when the tape has no savepoints.
            DateTime applyRetentionFrom = CollectionUtils.isNotNullAndNotEmpty(targetSavepoints) ? targetSavepoints.get(targetSavepoints.size() - 1).getCreated() : null;
            // Survivors are computed over tape and pending savepoints together, using the job's
            // keep counts and the tape flag.
            DetermineSurvivorsResponse response = savepointService.determineSurvivors(
                    new DetermineSurvivorsRequest()
                            .setCandidates(timestampSavepointMap)
                            .setHasIncrementalSavepointType(true)
                            .setMaxSavepointCount(job.getJobOptions().getMaxSavepointCount())
                            .setKeepDayCount(job.getJobOptions().getKeepDayCount())
                            .setKeepMonthCount(job.getJobOptions().getKeepMonthCount())
                            .setKeepWeekCount(job.getJobOptions().getKeepWeekCount())
                            .setKeepYearCount(job.getJobOptions().getKeepYearCount())
                            .setKeepImmutableCount(job.getJobOptions().getKeepImmutableCount())
                            .setTargetItem(targetBo)
                            .setBackupToTape(true)
                            .setApplyRetentionFrom(applyRetentionFrom));

            Set<DateTime> survivedSet = new HashSet<>(response.getSurvivors());
            // Null collections from the response are replaced by empty ones, so later lookups and
            // clear() calls do not hit null.
            this.expiredMap = response.getExpiredMap() != null ? response.getExpiredMap() : new HashMap<>();
            this.neverExpiredList = response.getNeverExpiredList() != null ? response.getNeverExpiredList() : new HashSet<>();

            // To copy: surviving source savepoints that are not already on tape.
            spToCopyList.addAll(sourceSavepoints.stream().filter(sp -> survivedSet.contains(sp.getCreated()) && !targetTimestampSavepointMap.containsKey(sp.getCreated())).collect(Collectors.toList()));
            // Tape savepoints that are neither never-expiring nor given an expiry date expire
            // today. Example: tape t1, t2 with t1 in the expiry map and nothing never-expiring
            // yields [t2].
            expiredTodayList = targetSavepoints.stream().filter(sp -> !neverExpiredList.contains(sp.getCreated()) && !expiredMap.containsKey(sp.getCreated())).collect(Collectors.toList());
        }

        logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info", String.join(", ", spToCopyList.stream().map(s1 -> s1.toString2()).collect(Collectors.toList()))));
        logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.list.sp.expired.info", String.join(", ", expiredTodayList.stream().map(s1 -> s1.toString2()).collect(Collectors.toList()))));

        logBuilder.append("\n]");
        alerter.l7info(Options.prefixedBy(job), logBuilder.toString());

        // In a retention mode that is neither forever, expiration-date nor rule set, both lists
        // are returned empty.
        return new ImmutablePair<>(spToCopyList, expiredTodayList);
    }

    /**
     * Decides which savepoints a missing source savepoint brings along. With full backups it works
     * on the whole full/incremental chain, otherwise only on the savepoint itself, in both cases
     * based on custom retention measured from its creation time.
     */
    private List<Savepoint> getDependSavepointChain(boolean isIncrementalWithFullBackups, JobRunContext jobRunContext, Set<DateTime> targetSpSet, Savepoint checkedSavepoint) throws SavepointServiceException {
        List<Savepoint> savepoints = new ArrayList<>();
        if (isIncrementalWithFullBackups) {
            // The full and incremental chain that contains the checked savepoint.
            List<Savepoint> chainSavepoints = savepointService.getChainFullIncSavepointList(checkedSavepoint);
            boolean keepChain = false;
            for (Savepoint s : chainSavepoints) {
                if (targetSpSet.contains(s.getCreated())) {
                    continue;
                }
                // Expiry comes from the creation time and the run's custom keep type and count;
                // members already on tape are not considered.
                DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(s.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());

                // one savepoint of the chain still valid after the job start keeps the whole chain
                if (expired.isAfter(jobRunContext.getJobStarted().getMillis())) {
                    // One member outliving the job start keeps the entire chain, so incrementals
                    // are not copied without the full they depend on.
                    keepChain = true;
                    break;
                }
            }

            if (keepChain) {
                // Only members missing from tape are added, so a partly copied chain is completed
                // rather than duplicated.
                for (Savepoint savepoint : chainSavepoints) {
                    if (!targetSpSet.contains(savepoint.getCreated())) {
                        savepoints.add(savepoint);
                    }
                }
            }
        } else {
            DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(checkedSavepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
            // isAfter is strict: an expiry one hour after the job start copies the savepoint,
            // while an expiry exactly at the start skips it.
            boolean spNotExpiredAfterCopy = expired.isAfter(jobRunContext.getJobStarted().getMillis());

            if (spNotExpiredAfterCopy) {
                savepoints.add(checkedSavepoint);
            }
        }
        return savepoints;
    }

    @Override
    protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // Source storage is the repository of the backup object named by the source object's
        // source VID.
        final BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        return gr.reattach(sourceItem.getRepository());
    }

    @Override
    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        // Target storage is the cartridge chosen for this run, held in the shared cartridge state
        // of the parent context.
        TapeCartridgeExecutionOrderState tapeCartridgeState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        return (BackupObjectStorage) gr.reattach(tapeCartridgeState.getTapeCartridge());
    }

    @Override
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint savepoint) throws Throwable {
        // Resource selection runs before each savepoint is created; its response is returned as
        // the result of this step.
        return backupCopyRepositoryToTapeJobService.doSelect(request);
    }

    @Override
    protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable {
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);

        // Cartridge and its device resolve the integration used for status and activity events.
        TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
        TapeDevice targetDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);
        TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(targetDevice);

        // update status
        tapeCartridgeService.updateStatus(targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);

        // Only the first write in an operation creates the UUID and the STARTED event; the UUID is
        // cleared after the finishing event, so the next write starts a new operation.
        if (tapeCartridgeState.getTapeCartridgeOperationUuid() == null) {
            tapeCartridgeState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
            integration.generateActivity(targetCartridge, tapeCartridgeState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.WRITE, AbstractTapeJobEvent.TYPE.STARTED, null, null, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
        }
    }

    /**
     * In one write closure: when a target exists, tapes are not crossed and it has no complete
     * savepoint, target VID and custom state are cleared and saved. Otherwise a missing custom
     * state clears only the target VID. With custom state present the object is returned
     * unchanged.
     */
    @Override
    protected SourceObject getAndResetTargetBo(SourceObject jobObject, boolean crossTapes) throws JobRunnerException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    BackupObject targetBo = (BackupObject) InventoryUtils.get(gr, jobObject.getTargetVid());
                    if (targetBo != null && !crossTapes && !tapeBackupService.hasCompleteSavepoint(targetBo)) {
                        jobObject.setTargetVid(null);
                        jobObject.setCustomState(null);
                        return (T) gr.saveAndFlush(jobObject);
                    }
                    if (jobObject.getCustomState() == null) {
                        jobObject.setTargetVid(null);
                        return (T) gr.saveAndFlush(jobObject);
                    } else {
                        return (T) jobObject;
                    }
                }
            });
        } catch (Throwable t) {
            // Any failure in the closure is rethrown as a job runner exception.
            throw new JobRunnerException(t); //shouldn't happen
        }
    }

    /**
     * Cartridge status goes back to ONLINE, then three cases follow. A failed response may carry a
     * partial copy and a tape change. A non-ok, non-stopped, non-failed response only records its
     * event. An ok or stopped response records the event and updates backup and cartridge state.
     */
    @Override
    protected RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse runDataCopyResponse, Savepoint savepoint, JobObjectRunListener jobObjectRunListener, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid, String internalSpIdentifier, DateTime copyDate, boolean isIncrementalWithFullBackups) throws Throwable {
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

        TapeCartridgeExecutionOrderState tapeJobState = getTapeJobState(jobObjectRunContext);
        TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
        TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(targetCartridge);

        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

        //update tape cartridge status
        tapeCartridgeService.updateStatus(targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);

        if (!response.isOk() && !response.isStopped()) {
            if (response.isFail()) {
                // A failed response can still report a succeeded job state with copied data, which
                // is treated as a partial write to this cartridge.
                BackupCopyFinishedJobStateInfo jobStateInfo = getJobStateOnFailedResponse(runDataCopyResponse);

                boolean jobStateInfoSucceeded = jobStateInfo != null && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == jobStateInfo.getState();
                String reason = backupCopyRepositoryToTapeJobService.convertToReasonText(response.getReason());
                // The latest alarm is looked up only when there is no reason text, so the event
                // carries some cause.
                Event latestEvent = reason == null ? backupCopyRepositoryToTapeJobService.getLatestAlarm(jobObjectRunContext.getJob(), jobObjectRunContext.getSourceObject(), targetCartridge) : null;
                // Event type is OK when the reported job state succeeded, otherwise FAILED; it
                // uses the operation UUID opened before the plugin call.
                integration.generateActivity(targetCartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.WRITE, jobStateInfoSucceeded ? AbstractTapeJobEvent.TYPE.OK : AbstractTapeJobEvent.TYPE.FAILED, reason, latestEvent, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

                updateTapeCartridgeFreeSpace(jobObjectRunContext);

                // Clearing the UUID closes this operation, so the write on the next cartridge
                // opens a new STARTED event.
                tapeJobState.setTapeCartridgeOperationUuid(null);

                // When data was copied, this cartridge is remembered as the previous one, the
                // backup target is analyzed with isLast false, and the cartridge's last info is
                // marked BACKUP_FULL.
                if (jobStateInfoSucceeded && jobStateInfo.getTotalCopied() > 0L) {
                    tapeJobState.setPreviousCartridgeUuid(targetCartridge.getUuid());
                    alerter.l7info(Options.prefixedBy(targetCartridge), "services.tape.jo.datacopy.to.tape.failed.and.coppied", jobStateInfo.getTotalCopied());

                    dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped(), targetCartridge, false, null, null);

                    SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
                    final BackupObject targetBo = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());

                    if (targetBo != null) {
                        JobExecution lastJobExecution = gr.reattach(jobObjectRunContext.getJobExecutionStep().getJobExecution());
                        tapeCartridgeService.updateLastInfo(targetCartridge, lastJobExecution.getStarted(), TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL);
                    }

                    tapeCartridgeService.checkUnscannedCartridges();
                }
                // Only the full-cartridge and write-protected reasons trigger a tape change; a
                // full cartridge also gets state BACKUP_FULL, a protected one gets its protect
                // flag set.
                boolean isChangeTape = false;
                // check full cartridge
                if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL.toString().equals(response.getReason())) {
                    isChangeTape = true;
                    tapeCartridgeService.updateState(targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL);
                } else if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED.toString().equals(response.getReason())) {
                    tapeCartridgeService.updateProtect(targetCartridge.getId(), true);
                    isChangeTape = true;
                }
                if (isChangeTape) {
                    // Reattached after the state updates so the log shows the current cartridge.
                    targetCartridge = gr.reattach(targetCartridge);

                    alerter.l7info(Options.prefixedBy(targetCartridge), "services.tape.jo.datacopy.to.tape.incompleted", reason, StringUtils.toString(targetCartridge));

                    try {
                        // eject cartridge from drive
                        integration.ejectCartridge(jobObjectRunContext.getJob(), targetCartridge);
                    } catch (Throwable t) {
                        // Eject failures are logged and ignored so that resources can still be
                        // reselected.
                        alerter.error(t);//ignore error
                    }

                    // cancel all resources and schedule new ones
                    backupCopyRepositoryToTapeJobService.resetPreparedResourcesOnCartridgeFull(runJobObjectActionRequest);
                    // After the prepared resources are reset, a new cartridge is selected; a
                    // failed selection is returned as is, otherwise the savepoint is created again
                    // with the tape-change flag set.
                    response = backupCopyRepositoryToTapeJobService.doSelect(runJobObjectActionRequest);

                    if (!response.isOk()) {
                        return response;
                    }
                    // create new savepoint for other tape
                    return createSavepoint(savepoint, jobObjectRunContext, jobObjectRunListener, fullBackup, fullBackupMode, runJobObjectActionRequest, prevSpUuid, internalSpIdentifier, true, isIncrementalWithFullBackups);
                }
            } else {
                // Other non-ok results derive the event type from the response and neither analyze
                // the target nor change tape.
                String reason = backupCopyRepositoryToTapeJobService.convertToReasonText(response.getReason());
                Event latestEvent = reason == null ? backupCopyRepositoryToTapeJobService.getLatestAlarm(jobObjectRunContext.getJob(), jobObjectRunContext.getSourceObject(), targetCartridge) : null;
                integration.generateActivity(targetCartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.WRITE, convertJobResponseToEventType(response), reason, latestEvent, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

                updateTapeCartridgeFreeSpace(jobObjectRunContext);

                tapeJobState.setTapeCartridgeOperationUuid(null);
            }
        } else {
            // Ok or stopped results record the event with no reason or alarm.
            integration.generateActivity(targetCartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.WRITE, convertJobResponseToEventType(response), null, null, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

            updateTapeCartridgeFreeSpace(jobObjectRunContext);

            tapeJobState.setTapeCartridgeOperationUuid(null);
            // Stays null unless an earlier partial write on another cartridge set the
            // previous-cartridge UUID; then this cartridge is flagged as last, and the marker is
            // cleared for the next run.
            Boolean isLast = null;
            // restore last flag
            if (tapeJobState.getPreviousCartridgeUuid() != null) {
                isLast = true;
            }
            tapeJobState.setPreviousCartridgeUuid(null);

            // Unlike the partial-copy path, this analysis passes the run's custom keep type and
            // count.
            dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped(), targetCartridge, isLast, jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());

            // restore backup state
            TapeCartridge.TAPE_CARTRIDGE_STATE backupState = targetCartridge.getState();
            // A stopped run keeps the cartridge's current state; any other run records BACKUP.
            if (!response.isStopped()) {
                backupState = TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP;
            }
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final BackupObject targetBo = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (targetBo != null) {
                JobExecution lastJobExecution = gr.reattach(jobObjectRunContext.getJobExecutionStep().getJobExecution());
                tapeCartridgeService.updateLastInfo(targetCartridge, lastJobExecution.getStarted(), backupState);
            }
            tapeCartridgeService.checkUnscannedCartridges();
        }

        // Every path reaching here returns the reason converted to text; early returns in the
        // tape-change path skip this.
        return response.setReason(backupCopyRepositoryToTapeJobService.convertToReasonText(response.getReason()));
    }

    private boolean isForever(JobOptions.SAVEPOINT_RETENTION_MODE mode) {
        // Null-safe, so an unset retention mode counts as not forever.
        return mode != null && JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER.equals(mode);
    }

    @Override
    protected void doAfterCopySavepoints(RunJobObjectActionRequest request) {

        // update expired dates on the target backup object
        try {
            JobRunContext context = request.getContext().getParentContext();
            Job job = context.getJob();

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            final BackupObject targetBo = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType = context.getCustomKeepSavepointType();
            Integer customKeepSavepointCount = context.getCustomKeepSavepointCount();

            // Custom retention needs a type and a positive count; otherwise the maps from
            // savepoint selection are used unchanged.
            if (customKeepSavepointType != null && customKeepSavepointCount != null && customKeepSavepointCount > 0) {
                // need to clear all lists if we have custom retention
                if (expiredMap != null) {
                    expiredMap.clear();
                }
                if (neverExpiredList != null) {
                    neverExpiredList.clear();
                }
                if (savepointsToRemove != null) {
                    savepointsToRemove.clear();
                }
                DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(context.getJobStarted(), customKeepSavepointType, customKeepSavepointCount);

                // Every added savepoint receives the same expiry, overriding the per-savepoint
                // dates from the survivor calculation.
                addedSavepoints.forEach(sp -> expiredMap.put(sp.getCreated(), expired));
            }

            // Expiry dates are written only when a target exists and at least one savepoint was
            // added, and they are keyed by the job execution start.
            if (targetBo != null && addedSavepoints.size() > 0) {

                JobExecution lastJobExecution = gr.reattach(request.getContext().getJobExecutionStep().getJobExecution());
                DateTime jobRunDateTime = lastJobExecution.getStarted();

                tapeBackupService.updateExpiredDate(targetBo, jobRunDateTime, savepointsToRemove, expiredMap, neverExpiredList, isForever(job.getJobOptions().getSavepointRetentionMode()));

            }
        } catch (Throwable t) {
            // Errors are logged so that the transporter load below is always removed.
            alerter.error(t);
        }

        // Runs whether or not the expiry update succeeded.
        backupCopyRepositoryToTapeJobService.removeTransporterLoad(request);
    }

    /**
     * Resolves the container holding the cartridge and refreshes its free space. For a library
     * that is the cartridge's library drive, otherwise the device itself cast to a drive. Any
     * failure is logged and does not stop the caller.
     */
    private void updateTapeCartridgeFreeSpace(JobObjectRunContext jobObjectRunContext) {
        try {
            TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
            TapeDevice targetDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);
            TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(targetDevice);
            TapeCartridgeContainer tapeCartridgeContainer = targetDevice instanceof TapeLibrary ? targetCartridge.getLibraryDrive() : (TapeDrive) targetDevice;
            integration.updateTapeFreeSpace(tapeCartridgeContainer, targetCartridge);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            backupCopyRepositoryToTapeJobService.removeTransporterLoad(request);
        } catch (Throwable t) {
            alerter.error(t);
        }

        return super.postRun(request);
    }

    @Override
    public MODE getCleanupMode() {
        // Cleanup is requested in every case, not only after a successful main run.
        return MODE.ALWAYS;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        if (jobRunContext != null) {
            TapeCartridgeExecutionOrderState state = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            if (state != null) {
                // Releases the bandwidth allocation recorded in the shared cartridge state;
                // clearing its UUID means a later cleanup in the same context passes null.
                RunJobObjectActionResponse response = jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, state.getBandwidthAllocationRequestUuid());
                state.setBandwidthAllocationRequestUuid(null);//to avoid multiple cleanups in same context
                return response;
            }
        }
        // Skipped when run never set the context or no cartridge state exists.
        return RunJobObjectActionResponse.skipped();
    }

    @Override
    public void stop() {
        // After the inherited stop, any bandwidth allocation recorded in the shared cartridge
        // state is stopped as well.
        super.stop();

        if (jobRunContext != null) {
            TapeCartridgeExecutionOrderState state = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            if (state != null) {
                jobRunAllocateBandwidthService.stop(state.getBandwidthAllocationRequestUuid());
            }
        }
    }
}
