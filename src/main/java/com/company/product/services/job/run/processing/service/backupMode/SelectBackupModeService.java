/*
 * Decides, for one source object in a job run, whether to take a full backup and, except for
 * Oracle RMAN jobs, which full backup mode to use, and returns both in a SelectBackupModeResponse.
 * The five-argument entry point sends Oracle RMAN jobs to the date-only overload. For other
 * hypervisors it checks for a first run, an invalid last savepoint, disabled differential
 * tracking, a failed previous full and a manual run before it consults the job's full backup
 * schedule. Schedule checks convert the last full and the execution's added time into the job's
 * timezone and compare calendar days. Both doSelectFullBackupMode overloads and
 * getLastFullBackupCreated wrap any Throwable in SelectBackupModeServiceException.
 */
package com.company.product.services.job.run.processing.service.backupMode;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SelectBackupModeService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Main entry point. beforeCreatedStep is passed through to isPreFullFailed and chooses which
     * earlier execution step is checked for a failed full.
     */
    public SelectBackupModeResponse doSelectFullBackupMode(Long jobExecutionId, Job job, SourceObject sourceObject, DateTime jobExecutionAdded, boolean beforeCreatedStep)
            throws SelectBackupModeServiceException {

        try {
            JobConstants.FULL_BACKUP_MODE fullBackupMode = null;
            boolean isFullBackup;
            // Oracle RMAN jobs take their last full date from the database service rather than
            // from savepoints, and fullBackupMode stays null in the response.
            if (job.getHvType() == CommonConstants.HvType.ORACLERMAN) {
                OracleRmanDatabase sourceDatabase = (OracleRmanDatabase) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                DateTime lastFullBackupCreated = getLastFullBackupDate(sourceDatabase);
                SelectBackupModeResponse fullBackupResponse = doSelectFullBackupMode(jobExecutionId, job, jobExecutionAdded, lastFullBackupCreated);
                isFullBackup = fullBackupResponse.isFullBackup();
            } else {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                // A missing target vid means this source has no backup object yet, so the run must
                // be a full.
                boolean firstRun = sourceObject.getTargetVid() == null;
                boolean hasDifferentialTrackingMode = Job.TYPE.BACKUP.equals(job.getType());
                boolean isDifferentialTrackingDisabled = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE.equals(job.getJobOptions().getDifferentialTrackingMode());
                // Short-circuits on a first run, because there is no target whose savepoints could
                // be read.
                boolean isLastSavepointCorruptedOrNotFound = !firstRun && isLastSavepointCorruptedOrNotFound(sourceObject);

                // Any one of the three conditions forces an active full. The differential tracking
                // condition applies only to jobs of type BACKUP.
                if (firstRun || isLastSavepointCorruptedOrNotFound || (hasDifferentialTrackingMode && isDifferentialTrackingDisabled)) {
                    // Exactly one alert is logged, in priority order: first run, then invalid
                    // savepoint, then disabled tracking.
                    if (firstRun) {
                        alerter.l7info("services.jobrunner.jo.action.backup.mode.no.target");
                    } else if (isLastSavepointCorruptedOrNotFound) {
                        alerter.l7info("services.jobrunner.jo.action.backup.mode.last.savepoint.invalid");
                    } else {
                        alerter.l7info("services.jobrunner.jo.action.backup.mode.diff.tracking.disabled");
                    }

                    isFullBackup = true;
                    fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;
                } else {
                    // target exists, its last savepoint is valid and differential tracking is not disabled on a backup job
                    boolean preFullFailed = isPreFullFailed(job, sourceObject, beforeCreatedStep);
                    // The previous full failure is checked for manual and scheduled runs alike. A
                    // failed previous full forces a full in both cases.
                    if (!jobExecution.getSummary().getScheduledRun()) {
                        alerter.l7info("services.jobrunner.jo.action.backup.mode.manual");

                        if (preFullFailed) {
                            isFullBackup = true;
                        } else {
                            isFullBackup = jobExecution.getBackupType() == JobExecution.BACKUP_TYPE.FULL;
                        }

                        // A manual run takes its mode from the execution, and a scheduled run
                        // takes it from the job options.
                        fullBackupMode = DtoHelperService.convertTo(JobConstants.FULL_BACKUP_MODE.class, jobExecution.getFullBackupMode());
                    } else {
                        if (preFullFailed) {
                            isFullBackup = true;
                        } else {
                            isFullBackup = shouldCreateFullBackup(job, sourceObject, jobExecutionAdded);
                        }
                        fullBackupMode = DtoHelperService.convertTo(JobConstants.FULL_BACKUP_MODE.class, job.getJobOptions().getFullBackupMode());
                    }


                    // Fallback when the chosen source gives no mode: the job is reattached and its
                    // options are read again. SYNTHETIC applies when that is also empty, so this
                    // branch never returns a null mode.
                    if (fullBackupMode == null) {
                        job = gr.reattach(job);
                        fullBackupMode = DtoHelperService.convertTo(JobConstants.FULL_BACKUP_MODE.class, job.getJobOptions().getFullBackupMode());
                        if (fullBackupMode == null) fullBackupMode = JobConstants.FULL_BACKUP_MODE.SYNTHETIC;
                    }
                }
            }
            return new SelectBackupModeResponse(isFullBackup, fullBackupMode);
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Only the Boolean half of the service's pair is used. The check state is discarded.
     */
    private boolean isLastSavepointCorruptedOrNotFound(SourceObject sourceObject) throws SelectBackupModeServiceException {
        try {
            BackupObject targetBackupObject = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

            Pair<Boolean, Savepoint.CHECK_STATE> corruptedInfo = savepointService.getLastSavepointCorruptedOrNotFound(targetBackupObject);

            return corruptedInfo.getOne();
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Date-only variant used for Oracle RMAN. It always returns a null full backup mode.
     */
    public SelectBackupModeResponse doSelectFullBackupMode(Long jobExecutionId, Job job, DateTime jobExecutionAdded, DateTime lastFullBackupCreated)
            throws SelectBackupModeServiceException {
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            boolean isFullBackup;
            if (!jobExecution.getSummary().getScheduledRun()) {
                alerter.l7info("services.jobrunner.jo.action.backup.mode.manual");
                isFullBackup = jobExecution.getBackupType() == JobExecution.BACKUP_TYPE.FULL;
            } else {
                // With no earlier full on record, a scheduled run is always a full, and the
                // schedule is not consulted.
                isFullBackup = lastFullBackupCreated == null || shouldCreateFullBackup(job, jobExecutionAdded, lastFullBackupCreated);
            }
            return new SelectBackupModeResponse(isFullBackup, null);
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Savepoint-based variant. It returns true when there is no target or when the target has no
     * FULL savepoint. Otherwise it applies the schedule to the newest full's creation time.
     */
    private boolean shouldCreateFullBackup(Job job, SourceObject sourceObject, DateTime jobExecutionAdded)
            throws Exception {

        if (sourceObject.getTargetVid() == null) {
            return true;
        }

        String jobTimezone = resolveJobTimezone(job);

        DateTime lastFullBackupCreated = getLastFullBackupCreated(sourceObject.getTargetVid());
        if (lastFullBackupCreated == null) {
            return true;
        }

        lastFullBackupCreated = DatetimeUtils.toTimezone(lastFullBackupCreated, jobTimezone);

        return shouldCreateFullBackup(job, jobExecutionAdded, lastFullBackupCreated);
    }

    /**
     * Applies the job's full backup schedule. ALWAYS and EVERY_JOB_RUNS answer directly. Every
     * other type computes nearestRunDate, the scheduled full day relevant to the current date,
     * which is then compared by calendar day with the last full and with today.
     */
    private boolean shouldCreateFullBackup(Job job, DateTime jobExecutionAdded, DateTime lastFullBackupCreated) throws Exception {
        boolean result = false;
        String jobTimezone = resolveJobTimezone(job);

        lastFullBackupCreated = DatetimeUtils.toTimezone(lastFullBackupCreated, jobTimezone);
        DateTime currentDate = DatetimeUtils.toTimezone(jobExecutionAdded, jobTimezone);

        JobOptions jobOptions = job.getJobOptions();
        JobOptions.RUN_SETTINGS_TYPE fullBackupRunSettingsType = jobOptions.getFullBackupRunSettingsType();
        Integer fullBackupDayOfWeek = jobOptions.getFullBackupDayOfWeek();
        Integer fullBackupDayOfMonth = jobOptions.getFullBackupDayOfMonth(true);
        alerter.l7info("services.jobrunner.jo.action.backup.mode.requested", fullBackupRunSettingsType, fullBackupDayOfWeek, fullBackupDayOfMonth, lastFullBackupCreated, currentDate);

        DateTime nearestRunDate;
        switch (fullBackupRunSettingsType) {
            case ALWAYS:
                return true;
            case EVERY_JOB_RUNS:
                int fullBackupEveryJobRuns = jobOptions.getFullBackupEveryJobRuns();
                int currentRunCount = resolveJobRunCount(job);
                // The count is shifted by one to include this run. Example: with every 3 runs and
                // 2 earlier runs, (2 + 1) % 3 == 0 gives a full. With 3 earlier runs, 4 % 3 == 1
                // gives none. A value of zero throws ArithmeticException, which the caller wraps.
                return (currentRunCount + 1) % fullBackupEveryJobRuns == 0;
            case EVERY:
                // Joda's withDayOfWeek stays inside the current Monday-to-Sunday week. The result
                // matches today only when today is the configured weekday.
                nearestRunDate = currentDate.withDayOfWeek(fullBackupDayOfWeek);
                break;
            case EVERY2ND:
                // Anchored to the week of the last full. A weekday still ahead in that week moves
                // one week ahead, and any other weekday moves two. Example: a Wednesday full with
                // Monday configured gives the Monday 12 days later. A Monday full with Friday configured
                // gives the Friday 11 days later.
                nearestRunDate = lastFullBackupCreated.withDayOfWeek(fullBackupDayOfWeek);
                if (nearestRunDate.isAfter(lastFullBackupCreated)) {
                    nearestRunDate = nearestRunDate.plusWeeks(1);
                } else {
                    nearestRunDate = nearestRunDate.plusWeeks(2);
                }

                // Steps ahead in two-week strides until the date is no longer before the current
                // day. A current day on that fortnightly cycle therefore matches, and any other
                // day leaves a future date.
                while (nearestRunDate.isBefore(currentDate) && !isSameDay(nearestRunDate, currentDate)) {
                    nearestRunDate = nearestRunDate.plusWeeks(2);
                }
                break;
            case FIRST:
            case SECOND:
            case THIRD:
            case FOURTH:
                int weekCount;
                if (fullBackupRunSettingsType == JobOptions.RUN_SETTINGS_TYPE.FIRST) {
                    weekCount = 0;
                } else if (fullBackupRunSettingsType == JobOptions.RUN_SETTINGS_TYPE.SECOND) {
                    weekCount = 1;
                } else if (fullBackupRunSettingsType == JobOptions.RUN_SETTINGS_TYPE.THIRD) {
                    weekCount = 2;
                } else {
                    weekCount = 3;
                }

                // withDayOfWeek can move back into the previous month, and then one week is added.
                // Example: a month that starts on a Wednesday, with Monday configured, gives the
                // Monday two days earlier. Adding a week gives the 6th, the first Monday of the
                // month.
                nearestRunDate = currentDate.dayOfMonth().withMinimumValue().withDayOfWeek(fullBackupDayOfWeek);
                if (nearestRunDate.getMonthOfYear() != currentDate.getMonthOfYear()) {
                    nearestRunDate = nearestRunDate.plusWeeks(1);
                }
                // FIRST adds no weeks, and FOURTH adds three to reach the nth occurrence.
                nearestRunDate = nearestRunDate.plusWeeks(weekCount);
                break;
            case LAST:
                // Mirror of the case above. Example: a month ending on a Tuesday, with Friday
                // configured, lands on the next month's Friday. One week is subtracted, giving the
                // month's last Friday.
                nearestRunDate = currentDate.dayOfMonth().withMaximumValue().withDayOfWeek(fullBackupDayOfWeek);
                if (nearestRunDate.getMonthOfYear() != currentDate.getMonthOfYear()) {
                    nearestRunDate = nearestRunDate.minusWeeks(1);
                }
                break;
            case DAY:
                // Joda throws if the configured day does not exist in the current month. The
                // caller wraps that exception.
                nearestRunDate = currentDate.withDayOfMonth(fullBackupDayOfMonth);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported run settings type: " + fullBackupRunSettingsType);
        }

        alerter.l7info("services.jobrunner.jo.action.backup.mode.nearest.run.date", nearestRunDate);

        // This check comes first, so a full already taken on the scheduled day blocks a second
        // full that day even when the scheduled day is today.
        if (isSameDay(nearestRunDate, lastFullBackupCreated)) {
            // when the nearestRunDate is the same day as the fullBackupCreated - dont allow to take another full
            result = false;
        } else if (isSameDay(nearestRunDate, currentDate)) {
            // when the nearestRunDate is the same day as current date - allow to take a full
            result = true;
        }

        // Stays false whenever the scheduled day is neither the last full's day nor today.
        return result;
    }

    /**
     * Compares calendar fields in each value's own zone and ignores the time of day. Callers
     * convert both values to the job timezone first.
     */
    public static boolean isSameDay(DateTime dateTime1, DateTime dateTime2) {
        return dateTime1.getYear() == dateTime2.getYear()
                && dateTime1.getMonthOfYear() == dateTime2.getMonthOfYear()
                && dateTime1.getDayOfMonth() == dateTime2.getDayOfMonth();
    }

    /**
     * Returns the newest creation time among the backup object's FULL savepoints, or null if it
     * has none.
     */
    public DateTime getLastFullBackupCreated(String backupObjectVid) throws SelectBackupModeServiceException {
        try {
            // A one-element array, because the lambda cannot assign a local variable it captures.
            DateTime[] lastFullBackupCreated = {null};
            gr.read(() -> {
                BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, backupObjectVid);
                List<Savepoint> savepoints = backupObject.getSavepoints();

                for (Savepoint savepoint : savepoints) {
                    if (savepoint.getType().equals(Savepoint.TYPE.FULL)) {
                        if (lastFullBackupCreated[0] == null) {
                            lastFullBackupCreated[0] = savepoint.getCreated();
                        } else if (lastFullBackupCreated[0].isBefore(savepoint.getCreated())) {
                            lastFullBackupCreated[0] = savepoint.getCreated();
                        }

                    }
                }
            });

            return lastFullBackupCreated[0];
        } catch (Throwable t) {
            throw new SelectBackupModeServiceException(t);
        }
    }

    /**
     * Reattaches the job inside gr.readAndReturn and returns the timezone the job resolves.
     */
    private String resolveJobTimezone(Job job) throws Exception {
        return (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                return (T) localJob.resolveTimezone();
            }
        });
    }

    /**
     * Same pattern as resolveJobTimezone, returning the job's resolved run count.
     */
    private Integer resolveJobRunCount(Job job) throws Exception {
        return (Integer) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);
                return (T) localJob.resolveRunCount();
            }
        });
    }

    /**
     * Returns true only when the job option runFullOnPreFullFailed is set and the relevant earlier
     * execution step for this source reports a failed full. A null option counts as disabled.
     */
    private boolean isPreFullFailed(Job job, SourceObject sourceObject, boolean beforeCreatedStep) throws Exception {
        Boolean isPreFullFailed = (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job localJob = gr.reattach(job);

                boolean runFullOnPreFullFailed = localJob.getJobOptions().getRunFullOnPreFullFailed() != null ? localJob.getJobOptions().getRunFullOnPreFullFailed() : false;
                if (!runFullOnPreFullFailed) {
                    return (T) Boolean.valueOf(false);
                }

                // Fetches at most the two most recently started steps for this job and source.
                List<JobExecutionStep> jesList = gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("started").max(2), "job", localJob,
                        "sourceVid", sourceObject.getSourceVid());

                if (CollectionUtils.isNotNullAndNotEmpty(jesList)) {
                    JobExecutionStep preJes;
                    // Before the current step exists, the newest step is the previous one.
                    // Otherwise the newest step belongs to this run, so the second one is checked.
                    if (jesList.size() == 1 || beforeCreatedStep) {
                        preJes = jesList.get(0);
                    } else {
                        preJes = jesList.get(1);
                    }
                    boolean preFullFailed = preJes.isFailedWithFullBackup();
                    alerter.l7info("services.jobrunner.jo.action.backup.mode.pre.full.failed", preJes.getFullBackup(), preJes.getState());
                    return (T) Boolean.valueOf(preFullFailed);
                } else {
                    return (T) Boolean.valueOf(false);
                }
            }
        });
        // A null result from the read is treated as false.
        return isPreFullFailed != null ? isPreFullFailed : false;
    }

    private DateTime getLastFullBackupDate(OracleRmanDatabase database) {
        return oracleRmanDatabaseService.getLastFullBackupDate(database);
    }
}
