/*
 * Carries the parameters of one job runner task: the job, whether it is a RUN or a SHUTDOWN, a
 * deadline, the accounts involved, run and backup modes, replica site-recovery settings and
 * savepoint retention overrides. Each setter stores its argument and returns the same instance, so
 * callers build a task by chaining setters. No validation or defaults beyond Java's are applied.
 * Object fields start null, the two primitive boolean fields start false, and nothing checks that
 * the options a given TYPE relies on have been set.
 */
package com.company.product.services.job.run.jobRunner.thread.tasks;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import org.joda.time.DateTime;

public class JobRunTask {

    /**
     * Top-level kind of task, kept in the type field and read back through getType.
     */
    public enum TYPE {
        SHUTDOWN, RUN
    }

    public enum RUN_TYPE {
        ALL, NOT_PROCESSED_ON_LAST_RUN, SPECIFIC, FAILED, STOPPED
    }

    /**
     * Passed with a collection of source vids to JobAction stop, which AbstractJobAction ignores
     * by default; no field of this class holds a STOP_TYPE or STOP_REASON value, so these travel
     * outside the task.
     */
    public enum STOP_TYPE {
        ALL, SPECIFIC
    }

    public enum STOP_REASON {
        MANUAL, AUTO, DATABASE_SWITCH, REPOSITORY_DETACH, PRODUCT_UPDATE, TENANT_DISABLE, JOB_REMOVAL, PRODUCT_SHUTDOWN, JOB_SCHEDULE_LIMIT, SITE_RECOVERY_FAILOVER_ACTION, SITE_RECOVERY_STOP_JOB_ACTION, REAL_TIME_STOP_INVALID_LICENSE
    }

    public enum BACKUP_TYPE {
        INCREMENTAL, FULL
    }

    public enum FULL_BACKUP_MODE {
        SYNTHETIC, ACTIVE
    }

    /**
     * Enum for SiteRecoveryRunType
     */
    public enum SITE_RECOVERY_RUN_TYPE {
        TEST, RUN
    }

    /**
     * Enum for RecoveryTimeObjectiveType
     */
    public enum RECOVERY_TIME_OBJECTIVE_TYPE {

        MINUTE, HOUR
    }

    /**
     * Enum for FailoverType
     */
    public enum FAILOVER_TYPE {

        PLANNED_FAILOVER, EMERGENCY_FAILOVER
    }

    /**
     * Stored as given; the task neither copies nor reattaches the job.
     */
    private Job job;

    private TYPE type;

    /**
     * Only carried for the runner; nothing in this class compares it with the clock.
     */
    private DateTime deadline;

    /**
     * Primitive, so a task built without setScheduled reports false.
     */
    private boolean scheduled;

    /**
     * Kept apart from initiatedByInfo, so the account on the task and the account that started it
     * can differ; neither is required by this class.
     */
    private BasicAccountInfo accountInfo;

    private BasicAccountInfo initiatedByInfo;

    private RUN_TYPE runType;

    /**
     * Stored by reference, so later changes to the caller's array show through getSourceVids; null
     * is accepted.
     */
    private String[] sourceVids;

    private BACKUP_TYPE backupType;

    private FULL_BACKUP_MODE fullBackupMode;

    /**
     * The job Run Type for Replica.
     */
    private SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;

    /**
     * The Recovery Time Objective Type for Replica.
     */
    private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    /**
     * The Recovery Time Objective for Replica.
     */
    private Integer recoveryTimeObjective;

    /**
     * The Failover Type for Replica.
     */
    private FAILOVER_TYPE failoverType;

    /**
     * The Job Schedule Id which is associated to the Backup Job 
     */
    private Long jobScheduleId;
    
    /**
     * True, if we need to use the last run saves point retention settings , else False
     */
    private boolean useLastRunSavepointRetentionSetting;
    
    /**
     * The Job Options keep save point count if the type is custom
     */
    private Integer customKeepSavepointCount;
    
    /**
     * The Job Option keep save point Type
     */
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    /**
     * The flag to indicate if a replication job needs to be resumed.
     */
    private Boolean resume;

    public Job getJob() {
        return job;
    }

    /**
     * Returning this allows one-expression construction, for example new
     * JobRunTask().setType(TYPE.RUN).setJob(job).setScheduled(true).
     */
    public JobRunTask setJob(final Job job) {
        this.job = job;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public JobRunTask setType(final TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    public JobRunTask setDeadline(final DateTime deadline) {
        this.deadline = deadline;
        return this;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public JobRunTask setScheduled(final boolean scheduled) {
        this.scheduled = scheduled;
        return this;
    }

    public BasicAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public JobRunTask setAccountInfo(final BasicAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

    public RUN_TYPE getRunType() {
        return runType;
    }

    public JobRunTask setRunType(final RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    public String[] getSourceVids() {
        return sourceVids;
    }

    public JobRunTask setSourceVids(final String[] sourceVids) {
        this.sourceVids = sourceVids;
        return this;
    }

    public BACKUP_TYPE getBackupType() {
        return backupType;
    }

    public JobRunTask setBackupType(final BACKUP_TYPE backupType) {
        this.backupType = backupType;
        return this;
    }

    public FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public JobRunTask setFullBackupMode(final FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public SITE_RECOVERY_RUN_TYPE getSiteRecoveryRunType() {
        return siteRecoveryRunType;
    }

    public JobRunTask setSiteRecoveryRunType(final SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) {
        this.siteRecoveryRunType = siteRecoveryRunType;
        return this;
    }

    public RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
        return recoveryTimeObjectiveType;
    }

    public JobRunTask setRecoveryTimeObjectiveType(final RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType) {
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        return this;
    }

    /**
     * Boxed, so null means no objective was set; it is read together with
     * recoveryTimeObjectiveType, whose values are MINUTE and HOUR.
     */
    public Integer getRecoveryTimeObjective() {
        return recoveryTimeObjective;
    }

    public JobRunTask setRecoveryTimeObjective(final Integer recoveryTimeObjective) {
        this.recoveryTimeObjective = recoveryTimeObjective;
        return this;
    }

    public FAILOVER_TYPE getFailoverType() {
        return failoverType;
    }

    public JobRunTask setFailoverType(final FAILOVER_TYPE failoverType) {
        this.failoverType = failoverType;
        return this;
    }

    public Long getJobScheduleId() {
        return jobScheduleId;
    }

    public JobRunTask setJobScheduleId(final Long jobScheduleId) {
        this.jobScheduleId = jobScheduleId;
        return this;
    }

    /**
     * Primitive, so it is false unless a caller sets it.
     */
    public boolean isUseLastRunSavepointRetentionSetting() {
        return useLastRunSavepointRetentionSetting;
    }

    public JobRunTask setUseLastRunSavepointRetentionSetting(boolean useLastRunSavepointRetentionSetting) {
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        return this;
    }

    /**
     * Null until set; nothing here ties it to customKeepSavepointType.
     */
    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public JobRunTask setCustomKeepSavepointCount(Integer customKeepSavepointCount) {
        this.customKeepSavepointCount = customKeepSavepointCount;
        return this;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public JobRunTask setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType) {
        this.customKeepSavepointType = customKeepSavepointType;
        return this;
    }

    public BasicAccountInfo getInitiatedByInfo() { return initiatedByInfo; }

    public JobRunTask setInitiatedByInfo(BasicAccountInfo initiatedByInfo) {
        this.initiatedByInfo = initiatedByInfo;
        return this;
    }

    /**
     * The field is boxed but setResume takes a primitive, so this returns null only when setResume
     * has never been called.
     */
    public Boolean getResume() {
        return resume;
    }

    /**
     * The argument is autoboxed into the Boolean field, so after any call the getter returns true
     * or false.
     */
    public JobRunTask setResume(final boolean resume) {
        this.resume = resume;
        return this;
    }
}
