/*
 * Backup action for Oracle databases driven through RMAN. run loads the source database and
 * decides whether the backup must be full, based on the last full backup date. It then builds a
 * timestamped tag and runs the backup command. After that it reports archive log problems, applies
 * the retention policy and rediscovers savepoints. A failed backup command raises an error event
 * and fails without retry, while archive log and retention problems only raise events or log, and
 * the run can still succeed. The elapsed time is saved on the execution step in every outcome.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError148;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError149;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.text.MessageFormat;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Backup oracle database.
 */
@Component(OracleRmanBackupDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OracleRmanBackupDataCopy extends AbstractDataCopyOracleRman {

    public final static String BEAN_NAME = "OracleRmanBackupDataCopy";

    @Autowired
    private SelectBackupModeService selectBackupModeService;

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Only plain backup jobs pass the assertSupportedJob check in run.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Taken before the try so that the finally block can record the duration whether the run
        // succeeds, stops, fails or throws.
        DateTime startTime = DateTime.now();

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            ProgressListener progress = request.getJobObjectRunListener().getProgressListener();

            Job job = jobObjectRunContext.getJob();
            JobOptions options = job.getJobOptions();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            progress.report(1000);

            SourceObject sourceObject = request.getContext().getSourceObject();
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();
            OracleRmanDatabase sourceDatabase = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            DateTime lastFullBackupCreated = getLastFullBackupDate(sourceDatabase);
            OracleRmanDiscoveryItem di = gr.reattach(sourceDatabase.getDiscoveryItem());
            String backupTag = generateBackupTag(di);
            // The backup mode service decides from the execution id, the job, its start time and
            // the last full backup date whether this run must be a full backup.
            SelectBackupModeResponse fullBackupResponse = selectBackupModeService.doSelectFullBackupMode(
                    jobRunContext.getJobExecutionId(), job, jobStarted, lastFullBackupCreated);

            boolean isFullBackup = fullBackupResponse.isFullBackup();
            progress.report(2000);

            // The archive-log backup and truncation modes come straight from the job options, and
            // the tag generated above names this backup; the action's stop listener is passed
            // along.
            ExecuteCommandResponse response = oracleRmanDatabaseService.backupDatabase(sourceDatabase,
                    options.isArchivedLogBackupMode(), options.isArchivedLogTruncationMode(), backupTag, isFullBackup,
                    getStopListener());
            progress.report(7000);

            // The stop check comes first, so a response flagged as stopped ends the run as
            // stopped.
            if (response.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            // On failure, the reason parsed from the command output goes into the error event, and
            // the run fails without retry.
            if (response.isFailed()) {
                String reason = OracleRmanUtils.getErrorReason(response.getOutput());
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, sourceDatabase,
                        eventRenderingService.describe(activity, job.getHvType()), reason));
                return RunJobObjectActionResponse.failed().setCanRetry(false);
            }

            // This also runs after a successful command: the output is checked for an archive log
            // backup failure, which raises a separate event without failing the backup.
            handleArchiveLogFailed(job, sourceDatabase, response.getOutput());
            applyRetentionPolicy(sourceDatabase);
            progress.report(8000);

            // Savepoints are rediscovered last, after the backup and retention steps have changed
            // the set of backups.
            oracleRmanDatabaseService.discoverSavepoints(sourceDatabase);
            progress.report(9000);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            // Runs on every exit path, including the early stopped and failed returns and the
            // exception path.
            saveDataCopyDuration(request.getContext().getJobExecutionStep(), startTime);
        }
    }

    private void handleArchiveLogFailed(Job job, OracleRmanDatabase database, String output) {
        String reason = OracleRmanUtils.getErrorReason(output);

        // Only a non-null reason that OracleRmanUtils recognises as an archive log backup failure
        // raises the event.
        if (reason != null && OracleRmanUtils.isBackupArchiveLogFailedReason(reason)) {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError149(job, database, reason));
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        // Weight of the run phase, set against a post-run weight of 2.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext context) {
        return 2;
    }

    /**
     * Generate backup tag - backup format in backup command, formatted differently for Windows.
     *
     * @return savepoint name (tag)
     */
    private String generateBackupTag(OracleRmanDiscoveryItem di) {
        // Windows discovery items use a format with a dash and a zone suffix, while others use a
        // plain 14-digit date-time; either way the result is prefixed with NBR_ to form the tag.
        String tagFormat = OracleRmanDiscoveryItem.TYPE.WINDOWS == di.getType() ? "yyyyMMdd-HHmmssZ" : "yyyyMMddHHmmss";
        String savepointTime = DatetimeUtils.getCurrentDatetimeStr(tagFormat);

        return MessageFormat.format("NBR_{0}", savepointTime);
    }

    /**
     * Apply retention policy for oracle database - remove obsolete backups.
     *
     * @param database oracle database
     */
    private void applyRetentionPolicy(OracleRmanDatabase database) {
        // Errors here are logged but never propagated, so a retention failure does not fail the
        // backup. The outcome is reported as a localized info or error message naming the
        // database.
        try {
            ExecuteCommandResponse response = oracleRmanDatabaseService.applyDatabaseRetentionPolicy(
                    database, getStopListener());

            if (response.isSuccess()) {
                alerter.l7info("oracle.rman.services.job.execution.savepoint.remove.success", database.getName());
            } else {
                alerter.l7error("oracle.rman.services.job.execution.savepoint.remove.failed", database.getName());
            }
        } catch (Exception ex) {
            alerter.error(ex);
        }
    }

    /**
     * Get last level-0 (full) backup creation date.
     *
     * @param database oracle rman database
     * @return date (creation date) of last level-0 backup
     */
    private DateTime getLastFullBackupDate(OracleRmanDatabase database) {
        return oracleRmanDatabaseService.getLastFullBackupDate(database);
    }

}
