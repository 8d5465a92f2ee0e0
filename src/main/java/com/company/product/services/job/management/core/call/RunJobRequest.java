/*
 * Carries the parameters of a request to run one or more jobs: which jobs and source objects, the
 * run and backup types, site recovery and failover options, a selected schedule and savepoint
 * retention settings. Every setter except setSourceVids returns the same instance, so a request
 * can be built in one chained expression and then read through the getters. Nothing is validated
 * or copied here: arrays and objects are stored exactly as passed, so a caller that changes them
 * later changes what the request reports.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Arrays;

/**
 * The source-vid getter and setter are the members required by HasSourceVids; every other field is
 * a plain builder-style property.
 */
public class RunJobRequest implements HasSourceVids {
    private JobRunTask.RUN_TYPE runType;
    /**
     * Boxed element type, so individual ids may be null; the array itself stays null until
     * setJobIds is called.
     */
    private Long[] jobIds;
    private String[] sourceVids;
    private JobRunTask.BACKUP_TYPE backupType;

    private JobRunTask.FULL_BACKUP_MODE fullBackupMode;
    private JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    /**
     * Boxed, so it stays null when never set, and a reader has to tell that case apart from an
     * explicit zero.
     */
    private Integer recoveryTimeObjective;
    private JobRunTask.FAILOVER_TYPE failoverType;

    private Long selectedScheduleId;
    /**
     * Primitive, so it defaults to false, while the boxed retention fields below default to null.
     */
    private boolean useLastRunSavepointRetentionSetting;
    private Integer customKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    public Long[] getJobIds() {
        return jobIds;
    }

    public RunJobRequest setJobIds(Long[] jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    public JobRunTask.RUN_TYPE getRunType() {
        return runType;
    }

    public RunJobRequest setRunType(JobRunTask.RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    public JobRunTask.BACKUP_TYPE getBackupType() {
        return backupType;
    }

    public RunJobRequest setBackupType(JobRunTask.BACKUP_TYPE backupType) {
        this.backupType = backupType;
        return this;
    }

    public JobRunTask.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public RunJobRequest setFullBackupMode(JobRunTask.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    @Override
    public String[] getSourceVids() {
        return sourceVids;
    }

    /**
     * The interface declares this method void, so unlike the other setters it cannot be chained
     * and has to be called as its own statement.
     */
    @Override
    public void setSourceVids(String[] sourceVids) {
        this.sourceVids = sourceVids;
    }

    public JobRunTask.SITE_RECOVERY_RUN_TYPE getSiteRecoveryRunType() {
        return siteRecoveryRunType;
    }

    public RunJobRequest setSiteRecoveryRunType(JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) {
        this.siteRecoveryRunType = siteRecoveryRunType;
        return this;
    }

    public JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
        return recoveryTimeObjectiveType;
    }

    public RunJobRequest setRecoveryTimeObjectiveType(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType) {
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        return this;
    }

    public Integer getRecoveryTimeObjective() {
        return recoveryTimeObjective;
    }

    public RunJobRequest setRecoveryTimeObjective(Integer recoveryTimeObjective) {
        this.recoveryTimeObjective = recoveryTimeObjective;
        return this;
    }

    public JobRunTask.FAILOVER_TYPE getFailoverType() {
        return failoverType;
    }

    public RunJobRequest setFailoverType(JobRunTask.FAILOVER_TYPE failoverType) {
        this.failoverType = failoverType;
        return this;
    }

    public Long getSelectedScheduleId() {
        return selectedScheduleId;
    }

    public RunJobRequest setSelectedScheduleId(Long selectedScheduleId) {
        this.selectedScheduleId = selectedScheduleId;
        return this;
    }

    public boolean isUseLastRunSavepointRetentionSetting() {
        return useLastRunSavepointRetentionSetting;
    }

    public RunJobRequest setUseLastRunSavepointRetentionSetting(boolean useLastRunSavepointRetentionSetting) {
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        return this;
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public RunJobRequest setCustomKeepSavepointCount(Integer customKeepSavepointCount) {
        this.customKeepSavepointCount = customKeepSavepointCount;
        return this;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public RunJobRequest setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType) {
        this.customKeepSavepointType = customKeepSavepointType;
        return this;
    }

    @Override
    public String toString() {
        // Produces one field per line. Arrays go through Arrays.toString so their elements print
        // instead of an identity hash; for example, jobIds {3, 8} prints as "[3, 8]" and a null
        // array prints as "null".
        return "RunJobRequest{\n"
                + "runType=" + runType
                + ",\n jobIds=" + Arrays.toString(jobIds)
                + ",\n sourceVids=" + Arrays.toString(sourceVids)
                + ",\n backupType=" + backupType
                + ",\n fullBackupMode=" + fullBackupMode
                + ",\n siteRecoveryRunType=" + siteRecoveryRunType
                + ",\n recoveryTimeObjectiveTypekupMode=" + recoveryTimeObjectiveType
                + ",\n recoveryTimeObjective=" + recoveryTimeObjective
                + ",\n failoverType=" + failoverType
                + ",\n selectedScheduleId=" + selectedScheduleId
                + ",\n useLastRunSavepointRetentionSetting=" + useLastRunSavepointRetentionSetting
                + ",\n customKeepSavepointCount=" + customKeepSavepointCount
                + ",\n CustomKeepSavepointType=" + customKeepSavepointType
                + "\n}";
    }

}
