/*
 * Immutable value object describing one request to queue a run of a Job. It holds the account it
 * runs for and the one that initiated it, an optional deadline, and whether the run came from a
 * schedule. It also holds the run, backup, full-backup, site-recovery and failover types, a
 * recovery time objective, savepoint retention overrides and a resume flag. Every field is final
 * and set only by the two constructors: the shorter one fixes resume to false, and the longer one
 * takes it as its last argument. The getters return the stored references unchanged.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import org.joda.time.DateTime;

public class QueueJobRunRequest {

    private final Job job;
    private final BasicAccountInfo account;
    private final BasicAccountInfo initiatedBy;
    private final DateTime deadline;
    private final boolean scheduled;
    private final JobRunTask.RUN_TYPE runType;
    /**
     * The array is kept as passed in, not copied, so the caller and every reader of getSourceVids
     * share one array and see each other's changes.
     */
    private final String[] sourceVids;
    private final JobRunTask.BACKUP_TYPE backupType;
    private final JobRunTask.FULL_BACKUP_MODE fullBackupMode;
    private final JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private final JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    /**
     * Boxed, so it can be null; the constructors store whatever is passed in without checking it
     * or applying a default.
     */
    private final Integer recoveryTimeObjective;
    private final JobRunTask.FAILOVER_TYPE failoverType;
    /**
     * Nullable Long; the constructors accept null without substituting anything.
     */
    private final Long jobScheduleId;
    private final boolean useLastRunSavepointRetentionSetting;
    /**
     * Boxed like recoveryTimeObjective, so it can be null; it is passed alongside
     * customKeepSavepointType.
     */
    private final Integer customKeepSavepointCount;
    private final JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    /**
     * Set only through the constructors: the shorter one always stores false, and the longer one
     * stores its final argument.
     */
    private final boolean resume;

    /**
     * The parameters do not follow the order of the field declarations. After failoverType come
     * customKeepSavepointCount, customKeepSavepointType, jobScheduleId and
     * useLastRunSavepointRetentionSetting, so callers must match this positional order.
     */
    public QueueJobRunRequest(Job job, BasicAccountInfo account, BasicAccountInfo initiatedBy, @N DateTime deadline, boolean scheduled, JobRunTask.RUN_TYPE runType, @N String[] sourceVids, JobRunTask.BACKUP_TYPE backupType,
                              JobRunTask.FULL_BACKUP_MODE fullBackupMode, JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType, JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType, Integer recoveryTimeObjective,
                              JobRunTask.FAILOVER_TYPE failoverType, Integer customKeepSavepointCount, JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Long jobScheduleId, boolean useLastRunSavepointRetentionSetting) {

        this.job = job;
        this.account = account;
        this.initiatedBy = initiatedBy;
        this.deadline = deadline;
        this.scheduled = scheduled;
        this.runType = runType;
        this.sourceVids = sourceVids;
        this.backupType = backupType;
        this.fullBackupMode = fullBackupMode;
        this.siteRecoveryRunType = siteRecoveryRunType;
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        this.recoveryTimeObjective = recoveryTimeObjective;
        this.failoverType = failoverType;
        this.customKeepSavepointCount = customKeepSavepointCount;
        this.customKeepSavepointType = customKeepSavepointType;
        this.jobScheduleId = jobScheduleId;
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        // Requests built with this constructor are never resumes.
        this.resume = false;
    }

    /**
     * Identical to the constructor above except that resume is taken from the trailing argument.
     */
    public QueueJobRunRequest(Job job, BasicAccountInfo account, BasicAccountInfo initiatedBy, @N DateTime deadline, boolean scheduled, JobRunTask.RUN_TYPE runType, @N String[] sourceVids, JobRunTask.BACKUP_TYPE backupType,
                              JobRunTask.FULL_BACKUP_MODE fullBackupMode, JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType, JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType, Integer recoveryTimeObjective,
                              JobRunTask.FAILOVER_TYPE failoverType, Integer customKeepSavepointCount, JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Long jobScheduleId, boolean useLastRunSavepointRetentionSetting, boolean resume) {

        this.job = job;
        this.account = account;
        this.initiatedBy = initiatedBy;
        this.deadline = deadline;
        this.scheduled = scheduled;
        this.runType = runType;
        this.sourceVids = sourceVids;
        this.backupType = backupType;
        this.fullBackupMode = fullBackupMode;
        this.siteRecoveryRunType = siteRecoveryRunType;
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        this.recoveryTimeObjective = recoveryTimeObjective;
        this.failoverType = failoverType;
        this.customKeepSavepointCount = customKeepSavepointCount;
        this.customKeepSavepointType = customKeepSavepointType;
        this.jobScheduleId = jobScheduleId;
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        this.resume = resume;
    }

    public Job getJob() {
        return job;
    }

    public BasicAccountInfo getAccount() {
        return account;
    }

    public BasicAccountInfo getInitiatedBy() {
        return initiatedBy;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public JobRunTask.RUN_TYPE getRunType() {
        return runType;
    }

    /**
     * Returns the same array instance that was given to the constructor.
     */
    public String[] getSourceVids() {
        return sourceVids;
    }

    public JobRunTask.BACKUP_TYPE getBackupType() {
        return backupType;
    }

    public JobRunTask.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public JobRunTask.SITE_RECOVERY_RUN_TYPE getSiteRecoveryRunType() {
        return siteRecoveryRunType;
    }

    public JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
        return recoveryTimeObjectiveType;
    }

    public Integer getRecoveryTimeObjective() {
        return recoveryTimeObjective;
    }

    public JobRunTask.FAILOVER_TYPE getFailoverType() {
        return failoverType;
    }

    public Long getJobScheduleId() {
        return jobScheduleId;
    }

    public boolean isUseLastRunSavepointRetentionSetting() {
        return useLastRunSavepointRetentionSetting;
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public boolean isResume() {
        return resume;
    }
}
