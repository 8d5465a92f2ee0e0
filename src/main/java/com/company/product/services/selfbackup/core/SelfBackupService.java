/*
 * Runs the server's backup of itself and the restore from it, and keeps their settings. Settings
 * and target mappings are stored through the generic resolver, and the schedule is reloaded from
 * them. runScheduledBackup, checkAndRunSelfBackup and other callers of startBackupSystem all end
 * in backupSystem, which builds the export bundle, encrypts it when a password is set and uploads
 * it to each target in turn. begin and end, guarded by lock, move the single in-memory state from
 * RUNNING to a terminal state, and begin refuses a second run, backup or restore, while one is
 * active. startRestoreSystem feeds restoreSystem, which downloads, decrypts and imports a
 * savepoint, and applyRetentionPolicy trims old savepoints.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DownloadSelfBackupRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.UploadSelfBackupRequest;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.call.ApplySettingsRequest;
import com.company.product.services.selfbackup.core.call.BackupSystemTargetRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StartRestoreSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemTargetStartedEvent;
import com.company.product.services.selfbackup.core.event.EventError136;
import com.company.product.services.selfbackup.core.event.EventError137;
import com.company.product.services.selfbackup.core.event.RestoreSystemFinishedEvent;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.model.SelfBackupTarget;
import com.company.product.services.selfbackup.core.operation.ReloadBackupSystemScheduleOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The management server's backup of itself. A self-backup is the export bundle of the server
 * (see MaintenanceService), encrypted with the protection password when one is given, and
 * uploaded as a savepoint of a self-backup object into each target repository. A restore
 * downloads such a savepoint and imports it. One self-backup or restore runs at a time; its state
 * is kept in memory. Self-backup is not supported in multitenancy mode.
 */
@Service
public class SelfBackupService {

    /**
     * Minutes a self-backup is expected to take when schedules are checked for overlaps.
     */
    private static final int MAX_ESTIMATION_WITHIN_MINUTES = 2;
    /**
     * Used by crypt in both directions; CBC needs the per-run IV, which is kept in the savepoint
     * metadata.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * A backup decrypts only with the same derivation algorithm, iteration count and key size it
     * was written with, so changing these three values makes earlier encrypted backups unreadable.
     */
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    /**
     * One shared generator supplies every salt and IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupService backupService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private MaintenanceService maintenanceService;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;
    @Autowired
    private ReloadBackupSystemScheduleOperation reloadBackupSystemScheduleOperation;

    /**
     * Guards every read and replacement of state; state is always replaced by a new object and
     * never changed in place.
     */
    private final Object lock = new Object();
    private SelfBackupState state = new SelfBackupState();

    // ----- settings

    /**
     * The stored settings, or null before they are initialized.
     */
    public SelfBackupOptions getSelfBackupOptions() {
        // Only the first stored settings row is used.
        List<SelfBackupOptions> options = gr.getAll(SelfBackupOptions.class);
        return options.isEmpty() ? null : options.get(0);
    }

    /**
     * Daily at 02:00 on every day of the week, in the server's timezone.
     */
    public Schedule getDefaultSchedule() {
        return Schedule.createDaily(null, null, Time.valueOf("02:00:00"), null, TimeZone.getDefault().getID(), 127, null);
    }

    /**
     * Every repository when the settings say so, otherwise the repositories mapped as targets.
     */
    public List<BackupRepository> getSelfBackupTargets() {
        SelfBackupOptions options = getSelfBackupOptions();
        if (options != null && Boolean.TRUE.equals(options.getAllRepositories())) {
            return backupService.getAllRepositories();
        }
        return gr.getAll(SelfBackupTarget.class).stream().map(SelfBackupTarget::getRepository).collect(Collectors.toList());
    }

    public boolean isBackupTarget(BackupRepository br) {
        // Matches by repository id, so a different instance of the same repository still counts as
        // a target.
        return getSelfBackupTargets().stream().anyMatch(target -> target.getId().equals(br.getId()));
    }

    public boolean hasSelfBackups() throws SelfBackupServiceException {
        try {
            // Any failure of the count is wrapped as SelfBackupServiceException.
            return backupObjectService.getSelfBackupCount() > 0;
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Stores the settings and the target mappings, and reloads the schedule. The placeholder sent
     * back to clients in place of the password keeps the stored one. A repository that stops
     * being a target loses its self-backups when its destroy flag is set.
     */
    public void applySettings(ApplySettingsRequest request) throws SelfBackupServiceException {
        try {
            List<SelfBackupTarget> removed = new ArrayList<>();
            // A single-slot array lets the lambda hand the saved settings out, because a lambda
            // can only assign to effectively final locals through such a holder.
            SelfBackupOptions[] options = new SelfBackupOptions[1];
            // Settings, removed targets and new targets are written in one write block; destroying
            // backups and reloading the schedule happen after it.
            gr.write(() -> {
                SelfBackupOptions current = getSelfBackupOptions();
                if (current == null) {
                    current = new SelfBackupOptions();
                }
                // The placeholder keeps the stored password, an empty value becomes null (no
                // password), and any other string replaces the stored one.
                String password = "$FAKE_PASSWORD$".equals(request.getProtectionPassword())
                        ? current.getProtectionPassword()
                        : StringUtils.defaultIfEmpty(request.getProtectionPassword(), null);
                current.setSchedule(request.getSchedule())
                        .setRetention(request.getRetention())
                        .setAllRepositories(request.isAllRepositories())
                        .setIncludeFileIndexingData(request.isIncludeFileIndexingData())
                        .setProtectionPassword(password);
                gr.save(current);

                // Example: if the current targets are repositories 1 and 2 and the request ids are
                // [2, 3], target 1 is removed, 2 is found and taken out of wanted, and the
                // remaining {3} gets a new target. A null id list removes every target.
                Set<Long> wanted = new HashSet<>(request.getRepositoryIds() == null ? new ArrayList<>() : request.getRepositoryIds());
                for (SelfBackupTarget target : gr.getAll(SelfBackupTarget.class)) {
                    if (!wanted.remove(target.getRepository().getId())) {
                        removed.add(target);
                        gr.remove(target);
                    }
                }
                for (Long id : wanted) {
                    BackupRepository br = gr.get(BackupRepository.class, id);
                    // Ids of repositories that do not exist are ignored.
                    if (br != null) {
                        gr.save(new SelfBackupTarget().setRepository(br));
                    }
                }
                options[0] = current;
            });
            alerter.l7info("services.selfbackup.settings.applied", request);
            // Runs outside the write block and only for the targets just removed, using each
            // removed target's own destroy flag.
            for (SelfBackupTarget target : removed) {
                if (target.isDestroyBackupsOnRemove()) {
                    destroySelfBackups(target.getRepository());
                }
            }
            // The schedule is reloaded from the saved settings last, so a failure above leaves the
            // old schedule in place.
            reloadBackupSystemScheduleOperation.run(options[0]);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    public void setDestroyBackupsOnRemove(SelfBackupTarget target, boolean destroy) throws SelfBackupServiceException {
        try {
            // Saved at once; applySettings reads the flag later, when it drops this target.
            gr.save(target.setDestroyBackupsOnRemove(destroy));
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Makes the repository a target; nothing happens when it is one already.
     */
    public void addMapping(BackupRepository br) throws SelfBackupServiceException {
        try {
            gr.write(() -> {
                // The check and the save share one write block, so a repository that is already
                // mapped is not added twice.
                if (gr.getMultipleByAttribute(SelfBackupTarget.class, null, "repository", br).isEmpty()) {
                    gr.save(new SelfBackupTarget().setRepository(br));
                    alerter.l7info("services.selfbackup.target.added", br.getName());
                }
            });
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Drops the repository from the targets; joins the caller's transaction.
     */
    public void removeMapping(BackupRepository br) throws SelfBackupServiceException {
        try {
            gr.removeByAttribute(SelfBackupTarget.class, null, "repository", br);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    // ----- schedule

    /**
     * Whether a run of the schedule would overlap a self-backup run.
     */
    public boolean hasScheduleConflicts(Schedule schedule) {
        // startBackupSystem refuses multitenancy mode, so no self-backup can run there and nothing
        // can conflict.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return false;
        }
        Schedule selfBackupSchedule = reloadBackupSystemScheduleOperation.getSchedule();
        // The system's first day of week is converted for the calculation service, which checks
        // against a self-backup run estimated at MAX_ESTIMATION_WITHIN_MINUTES.
        ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
        return scheduleCalculationService.hasScheduleConflicts(schedule, selfBackupSchedule, MAX_ESTIMATION_WITHIN_MINUTES, fdow);
    }

    /**
     * Called by the schedule: records the attempt and starts a self-backup to the targets with the
     * stored password.
     */
    public void runScheduledBackup() {
        try {
            // The attempt is recorded in its own write block before the targets are checked, so it
            // is recorded even when nothing runs.
            gr.write(() -> {
                SelfBackupOptions current = getSelfBackupOptions();
                if (current != null) {
                    gr.save(current.setLastScheduledRunAttempt(DatetimeUtils.getCurrentDatetime()));
                }
            });
            SelfBackupOptions options = getSelfBackupOptions();
            List<BackupRepository> targets = getSelfBackupTargets();
            // Without settings or targets the run is only logged.
            if (options == null || targets.isEmpty()) {
                alerter.l7info("services.selfbackup.scheduled.no.targets");
                return;
            }
            StartBackupSystemRequest request = new StartBackupSystemRequest(targets, options.getProtectionPassword());
            // Queued as a task and tagged with the SCHEDULE initiator.
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
            startBackupSystem(request);
        } catch (Throwable t) {
            // Errors, including the refusal when a run is already active, are logged rather than
            // thrown.
            alerter.error(t);
        }
    }

    // ----- state

    public SelfBackupState getStateCopy() {
        synchronized (lock) {
            // A copy, so callers can read its fields without holding the lock.
            return new SelfBackupState(state);
        }
    }

    /**
     * Forgets a finished self-backup or restore; a running one stays.
     */
    public void dismissState() {
        synchronized (lock) {
            // Only a terminal state is cleared; a running one is kept.
            if (state.getState().isTerminal()) {
                state = new SelfBackupState();
            }
        }
    }

    /**
     * The check and the replacement happen under one lock, so two callers cannot both start. Any
     * terminal state left from an earlier backup or restore is dropped here. The returned listener
     * is shared by the run and by stopBackupSystem.
     */
    private ProgressListener begin(SelfBackupState.MODE mode) throws SelfBackupServiceException {
        synchronized (lock) {
            if (state.getState() == SelfBackupState.STATE.RUNNING) {
                throw new SelfBackupServiceException(Lang.get("services.selfbackup.already.running"));
            }
            ProgressListener pl = ProgressListener.create(null);
            state = new SelfBackupState().setMode(mode).setState(SelfBackupState.STATE.RUNNING).setProgressListener(pl);
            return pl;
        }
    }

    private void end(SelfBackupState.STATE endState, @N String failureReason) {
        synchronized (lock) {
            // Keeps the mode and progress listener from the running state and sets only the
            // outcome and the reason.
            state = new SelfBackupState(state).setState(endState).setFailureReason(failureReason);
        }
    }

    // ----- backup

    /**
     * Runs a self-backup now, when targets are set, and tells whether it succeeded; without
     * targets there is nothing to back up and the answer is true.
     */
    public boolean checkAndRunSelfBackup() {
        try {
            // Answers true because there is nothing to back up, rather than letting
            // startBackupSystem throw.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return true;
            }
            List<BackupRepository> targets = getSelfBackupTargets();
            if (targets.isEmpty()) {
                return true;
            }
            SelfBackupOptions options = getSelfBackupOptions();
            startBackupSystem(new StartBackupSystemRequest(targets, options == null ? null : options.getProtectionPassword()));
            // The state is read right after startBackupSystem returns, so it reflects the finished
            // run only when that run happened in this thread.
            return getStateCopy().getState() == SelfBackupState.STATE.SUCCEEDED;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    public void startBackupSystem(StartBackupSystemRequest request) throws SelfBackupServiceException {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            throw new SelfBackupServiceException(Lang.get("services.selfbackup.multitenancy.not.supported"));
        }
        // begin runs before queueing, so the state is RUNNING as soon as this returns and a second
        // start fails even before the task begins.
        ProgressListener pl = begin(SelfBackupState.MODE.BACKUP);
        if (request.isAsync()) {
            // Runs under the system account; the task only calls backupSystem, which handles its
            // own errors.
            taskExecutorService.queue(Lang.get("services.selfbackup.backup.task.name"), BasicAccountInfo.createSystem(),
                    (TaskClosure) factory -> backupSystem(request, pl));
        } else {
            backupSystem(request, pl);
        }
    }

    private void backupSystem(StartBackupSystemRequest request, ProgressListener pl) {
        // The process uuid ties together the started, stopped, failed and finished events of one
        // run.
        String processUuid = UUID.randomUUID().toString();
        List<BackupRepository> targets = request.getTargets();
        DateTime started = DatetimeUtils.getCurrentDatetime();
        File bundle = null;
        File payload = null;
        try {
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupSystemStartedEvent(targets, processUuid, request.getInitiator(), request.getInitiatorUser()));

            // The bundle is built synchronously and online, with no export target, and takes
            // progress 0 to 40.
            bundle = maintenanceService.createExportBundle(new CreateExportBundleRequest()
                    .setAsync(false)
                    .setOnline(true)
                    .setTarget(CreateExportBundleRequest.TARGET.NONE)
                    .setProgressListener(pl.withSpan(0, 40)));
            // When the listener is stopped, the catch below records STOPPED rather than FAILED.
            pl.assertNotStopped();

            boolean encrypted = !StringUtils.isEmpty(request.getProtectionPassword());
            String salt = null;
            String iv = null;
            payload = bundle;
            // With a password, a fresh 16-byte salt and IV are drawn for each run, and the
            // encrypted copy is written beside the bundle with ".enc" added. Both values go
            // Base64-encoded into each target's metadata so the restore can derive the same key.
            // Without a password the bundle is uploaded as it is, and salt and IV stay null.
            if (encrypted) {
                byte[] saltBytes = randomBytes(16);
                byte[] ivBytes = randomBytes(16);
                payload = new File(bundle.getParentFile(), bundle.getName() + ".enc");
                crypt(Cipher.ENCRYPT_MODE, bundle, payload, request.getProtectionPassword(), saltBytes, ivBytes);
                salt = Base64.getEncoder().encodeToString(saltBytes);
                iv = Base64.getEncoder().encodeToString(ivBytes);
            }

            List<BackupRepository> succeeded = new ArrayList<>(targets.size());
            // Targets are tried in order until the listener is stopped, with progress 40 to 100
            // split equally. Example: with 3 targets the spans are 40–60, 60–80 and 80–100; with
            // 7, integer division gives 40–48, 48–57 and so on.
            for (int i = 0; i < targets.size() && !pl.isStopped(); i++) {
                ProgressListener targetPl = pl.withSpan(40 + 60 * i / targets.size(), 40 + 60 * (i + 1) / targets.size());
                BackupSystemTargetRequest targetRequest = new BackupSystemTargetRequest(targets.get(i), payload, targetPl, encrypted, salt, iv);
                targetRequest.setInitiator(request.getInitiator());
                // A failing target does not stop the loop; only targets that succeeded are listed
                // in the finished event.
                if (backupSystemTarget(targetRequest)) {
                    succeeded.add(targets.get(i));
                }
            }

            int secondsSpent = secondsSince(started);
            // A stop overrides the results. Otherwise one successful target is enough for
            // SUCCEEDED, and none gives FAILED with an alarm.
            if (pl.isStopped()) {
                alerter.eventWarning(EventConstants.SOURCE.BACKUP, new BackupSystemStoppedEvent(processUuid, targets, secondsSpent));
                end(SelfBackupState.STATE.STOPPED, null);
            } else if (succeeded.isEmpty()) {
                String reason = Lang.get("services.selfbackup.no.target.succeeded");
                alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupSystemFailedAlarm(processUuid, reason, secondsSpent));
                end(SelfBackupState.STATE.FAILED, reason);
            } else {
                pl.report(100);
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupSystemFinishedEvent(processUuid, succeeded, secondsSpent));
                end(SelfBackupState.STATE.SUCCEEDED, null);
            }
        } catch (Throwable t) {
            // Errors outside the per-target calls, such as export or encryption, end up here; the
            // outcome still depends on whether the listener was stopped.
            alerter.error(t);
            int secondsSpent = secondsSince(started);
            if (pl.isStopped()) {
                alerter.eventWarning(EventConstants.SOURCE.BACKUP, new BackupSystemStoppedEvent(processUuid, targets, secondsSpent));
                end(SelfBackupState.STATE.STOPPED, null);
            } else {
                String reason = Utils.getDescription(t);
                alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupSystemFailedAlarm(processUuid, reason, secondsSpent));
                end(SelfBackupState.STATE.FAILED, reason);
            }
        } finally {
            // Only the encrypted copy is deleted here; when payload is the bundle itself, it is
            // left to dismissExport.
            if (payload != null && payload != bundle) {
                FileUtils.deleteQuietly(payload);
            }
            // The export is dismissed only when a bundle was created; a failure here is logged and
            // does not change the recorded state.
            if (bundle != null) {
                try {
                    maintenanceService.dismissExport();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Uploads the file to one target. A target that is detached or not accessible is skipped;
     * each failure is reported for its repository and does not stop the other targets.
     */
    private boolean backupSystemTarget(BackupSystemTargetRequest request) {
        // The repository is reloaded by id so its current attached and accessible state is used;
        // one deleted in the meantime is skipped without an alarm.
        BackupRepository br = gr.get(BackupRepository.class, request.getBackupRepository().getId());
        if (br == null) {
            return false;
        }
        // A null attached flag counts as detached.
        if (!Boolean.TRUE.equals(br.getStateInfo().getAttached()) || !br.isAccessible()) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError137(br));
            return false;
        }
        try {
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupSystemTargetStartedEvent(br, request.getInitiator()));
            List<BackupObject> selfBackups = backupService.getSelfBackupObject(br);
            // Uploads into the repository's first existing self-backup object, or passes null when
            // it has none.
            RepositoryCallResponse response = backupService.uploadSelfBackup(new UploadSelfBackupRequest()
                    .setBackupRepository(br)
                    .setBackupObject(selfBackups.isEmpty() ? null : selfBackups.get(0))
                    .setFile(request.getExportBundleFile())
                    .setProgressListener(request.getProgressListener())
                    .setMetadata(new SelfBackupMetadata()
                            .setEncrypted(request.isEncrypted())
                            .setSalt(request.getSalt())
                            .setIv(request.getIv())));
            // A non-OK result raises an alarm with the result name; the exception path raises the
            // same alarm with the error text.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError136(br, String.valueOf(response.getResult())));
                return false;
            }
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError136(br, Utils.getDescription(t)));
            return false;
        }
    }

    /**
     * Stops the running self-backup and, when asked, waits up to the given seconds for it to end.
     */
    public void stopBackupSystem(StopBackupSystemRequest request) throws SelfBackupServiceException {
        try {
            ProgressListener pl;
            synchronized (lock) {
                // Nothing to do unless a backup, not a restore, is running.
                if (state.getState() != SelfBackupState.STATE.RUNNING || state.getMode() != SelfBackupState.MODE.BACKUP) {
                    return;
                }
                // The listener is read under the lock but stopped outside it, so backupSystem can
                // take the lock in end while this method waits.
                pl = state.getProgressListener();
            }
            pl.stop(Lang.get("services.selfbackup.stopped.by.user"));
            // Long multiplication keeps large waits from overflowing an int, and the loop polls
            // every 500 ms. With 0 seconds it returns right after asking for the stop; with 10
            // seconds it checks about 20 times.
            long until = System.currentTimeMillis() + request.getSecondsToWait() * 1000L;
            while (System.currentTimeMillis() < until && getStateCopy().getState() == SelfBackupState.STATE.RUNNING) {
                Thread.sleep(500);
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    // ----- retention

    /**
     * Keeps the newest savepoints of each self-backup object on the targets, as many as the
     * retention says, and removes the older ones.
     */
    public void applyRetentionPolicy(ApplyRetentionPolicyRequest request) throws SelfBackupServiceException {
        try {
            SelfBackupOptions options = getSelfBackupOptions();
            // Missing settings, a null retention or a value of zero or less means nothing is
            // trimmed.
            int retention = options == null || options.getRetention() == null ? 0 : options.getRetention();
            if (retention <= 0) {
                return;
            }
            for (BackupRepository br : request.getTargets()) {
                for (BackupObject bo : backupService.getSelfBackupObject(br)) {
                    // A self-backup object's savepoints are looked up by its id, and selectExpired
                    // picks the ones to remove.
                    List<Savepoint> expired = selectExpired(gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId()), retention);
                    if (expired.isEmpty()) {
                        continue;
                    }
                    alerter.l7info("services.selfbackup.retention.removing", expired.size(), br.getName());
                    RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.SELF_BACKUP)
                            .setBo(bo)
                            .setSpList(expired);
                    // The removal runs async or not, as the retention request says.
                    removeRequest.setAsync(request.isAsync());
                    backupService.removeBackupObjectSavepoints(removeRequest);
                }
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * The savepoints beyond the newest "retention" ones, oldest last.
     */
    static List<Savepoint> selectExpired(List<Savepoint> savepoints, int retention) {
        List<Savepoint> sorted = new ArrayList<>(savepoints);
        // Newest first by created time, with savepoints that have no time placed after all dated
        // ones. Example: with retention 3 and five savepoints the two oldest are returned; with
        // three or fewer the result is an empty list.
        sorted.sort(Comparator.comparing(Savepoint::getCreated, Comparator.nullsLast(Comparator.reverseOrder())));
        return sorted.size() <= retention ? new ArrayList<>() : new ArrayList<>(sorted.subList(retention, sorted.size()));
    }

    private void destroySelfBackups(BackupRepository br) {
        try {
            // Each self-backup object is removed with destroy set, as an async request; errors are
            // only logged, so they do not fail applySettings.
            for (BackupObject bo : backupService.getSelfBackupObject(br)) {
                RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.SELF_BACKUP)
                        .setBo(bo)
                        .setDestroy(true);
                request.setAsync(true);
                backupService.removeBackupObject(request);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // ----- restore

    /**
     * Whether the self-backup savepoint was written encrypted, as its metadata tells.
     */
    public boolean isEncrypted(Savepoint sp) {
        SelfBackupMetadata metadata = readMetadata(sp);
        // A savepoint without metadata counts as not encrypted.
        return metadata != null && metadata.isEncrypted();
    }

    public void startRestoreSystem(StartRestoreSystemRequest request) throws SelfBackupServiceException {
        SelfBackupMetadata metadata = readMetadata(request.getSavepoint());
        // The password check comes before begin, so a missing password leaves the state untouched.
        if (metadata != null && metadata.isEncrypted() && StringUtils.isEmpty(request.getProtectionPassword())) {
            throw new SelfBackupServiceException(Lang.get("services.selfbackup.restore.password.required"));
        }
        // begin refuses when any backup or restore is active.
        ProgressListener pl = begin(SelfBackupState.MODE.RESTORE);
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.selfbackup.restore.task.name"), BasicAccountInfo.createSystem(),
                    (TaskClosure) factory -> restoreSystem(request, metadata, pl));
        } else {
            restoreSystem(request, metadata, pl);
        }
    }

    /**
     * Downloads into a unique temp file (progress 0 to 50), decrypts into a second temp file when
     * the metadata says so, reports 60, then imports the bundle and waits for the import to end.
     */
    private void restoreSystem(StartRestoreSystemRequest request, @N SelfBackupMetadata metadata, ProgressListener pl) {
        DateTime started = DatetimeUtils.getCurrentDatetime();
        File downloaded = null;
        File bundle = null;
        try {
            alerter.l7info("services.selfbackup.restore.start", request.getSavepoint().getName());
            File tempFolder = storageFolderService.getTempFolder();
            downloaded = new File(tempFolder, "selfbackup-" + UUID.randomUUID() + ".download");
            RepositoryCallResponse response = backupService.downloadSelfBackup(new DownloadSelfBackupRequest()
                    .setSavepoint(request.getSavepoint())
                    .setTargetFile(downloaded), pl.withSpan(0, 50));
            // A non-OK download fails the restore with the result in the message.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new SelfBackupServiceException(Lang.get("services.selfbackup.restore.download.failed", response.getResult()));
            }
            pl.assertNotStopped();

            bundle = downloaded;
            // Salt and IV are decoded from the Base64 metadata stored when the backup was made.
            if (metadata != null && metadata.isEncrypted()) {
                bundle = new File(tempFolder, "selfbackup-" + UUID.randomUUID() + ".zip");
                crypt(Cipher.DECRYPT_MODE, downloaded, bundle, request.getProtectionPassword(),
                        Base64.getDecoder().decode(metadata.getSalt()), Base64.getDecoder().decode(metadata.getIv()));
            }
            pl.report(60);

            // The license is read before the import and again after it, so the finished event can
            // report both; the event is raised only when both exist.
            ProductLicense sourceLicense = licenseService.getActiveProductLicense();
            maintenanceService.attachToImport(bundle, null);
            maintenanceService.startImport(false, request.isResetCustomState());
            ImportState importState = maintenanceService.getImportState();
            // Polls every second while the import is PREPARED or RUNNING; any end state other than
            // SUCCEEDED fails with the import's reason.
            while (importState.getState() == ImportState.STATE.RUNNING || importState.getState() == ImportState.STATE.PREPARED) {
                Thread.sleep(1000);
                importState = maintenanceService.getImportState();
            }
            if (importState.getState() != ImportState.STATE.SUCCEEDED) {
                throw new SelfBackupServiceException(importState.getFailureReason());
            }
            ProductLicense targetLicense = licenseService.getActiveProductLicense();
            pl.report(100);
            if (sourceLicense != null && targetLicense != null) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new RestoreSystemFinishedEvent(sourceLicense, targetLicense, secondsSince(started)));
            }
            end(SelfBackupState.STATE.SUCCEEDED, null);
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7error("services.selfbackup.restore.failed", Utils.getDescription(t));
            // A stopped listener gives STOPPED and anything else FAILED, both with the error
            // description.
            end(pl.isStopped() ? SelfBackupState.STATE.STOPPED : SelfBackupState.STATE.FAILED, Utils.getDescription(t));
        } finally {
            // Only the downloaded file is deleted here; the import is dismissed whatever the
            // outcome.
            FileUtils.deleteQuietly(downloaded);
            try {
                maintenanceService.dismissImport();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private static SelfBackupMetadata readMetadata(Savepoint sp) {
        if (sp == null || StringUtils.isEmpty(sp.getMetadata())) {
            return null;
        }
        // Parses the savepoint's JSON metadata into SelfBackupMetadata with the shared Gson
        // instance; missing or empty metadata gives null.
        return SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), SelfBackupMetadata.class);
    }

    // ----- utility

    /**
     * Encrypts or decrypts the file with AES under a key derived from the password over the salt.
     */
    static void crypt(int mode, File source, File target, String password, byte[] salt, byte[] iv) throws Exception {
        // Derives a 256-bit key with PBKDF2 and HMAC-SHA256 over 10000 iterations; the same
        // password and salt always give the same key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, KEY_BITS);
        SecretKeySpec key = new SecretKeySpec(SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The IV must be 16 bytes, the AES block size, which is what backupSystem draws.
        cipher.init(mode, key, new IvParameterSpec(iv));
        if (mode == Cipher.ENCRYPT_MODE) {
            // Encryption wraps the output stream; closing it at the end of the try writes the
            // final padded block, so the target file is complete only once this block exits.
            try (InputStream in = new FileInputStream(source); OutputStream out = new CipherOutputStream(new FileOutputStream(target), cipher)) {
                IOUtils.copy(in, out);
            }
        } else {
            // Decryption wraps the input stream, which removes the padding when the stream ends.
            try (InputStream in = new CipherInputStream(new FileInputStream(source), cipher); OutputStream out = new FileOutputStream(target)) {
                IOUtils.copy(in, out);
            }
        }
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static int secondsSince(DateTime started) {
        // Whole seconds, truncated: 1999 ms gives 1.
        return (int) ((DatetimeUtils.getCurrentDatetime().getMillis() - started.getMillis()) / 1000);
    }
}
