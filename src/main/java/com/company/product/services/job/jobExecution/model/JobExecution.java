/*
 * JPA entity for one run of a Job, stored in the JobExecutions table with field access and a
 * read-write second-level cache, so mapping follows the fields and the accessors hold no logic. It
 * records the run's lifecycle state, its timestamps (stored through a custom Hibernate type), an
 * eagerly loaded summary it owns through full cascade, and the backup, recovery, failover and
 * savepoint-retention options chosen for the run. Most setters return this, so a new execution is
 * usually built by chaining calls before it is saved. Source vids live in one column as a
 * semicolon-joined string and are split back into an array on each read.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "JobExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobExecution implements Identifiable {
    /**
     * Used both to join and to split sourceVids, so a vid that itself contains ';' comes back from
     * getSourceVids as two elements.
     */
    private static final String SEPARATOR = ";";

    /**
     * Property names that match the Java fields below, for building queries by field name;
     * renaming one of those fields means updating its constant too.
     */
    public static final String JOB_FIELD = "job";
    public static final String STATE_FIELD = "state";
    public static final String STARTED_FIELD = "started";
    public static final String FINISHED_FIELD = "finished";

    /* Execution state
    CREATED - soon start with default parameters;
    RUNNING - running;
    STOPPED - stopped by user;
    FAILED - failed and can't continue;
    SUCCEEDED - success finished.
     */
    public static enum STATE {
        CREATED,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED;

        /**
         * Terminal means STOPPED, FAILED or SUCCEEDED; CREATED, RUNNING and null all return false,
         * because the checks compare by identity.
         */
        public static boolean isTerminal(STATE state) {
            return STOPPED == state
                    || FAILED == state
                    || SUCCEEDED == state;
        }

        /**
         * Identity comparison, so a null state returns false rather than throwing.
         */
        public static boolean isJustCreated(STATE state) {
            return CREATED == state;
        }
    }

    public enum RUN_TYPE {
        ALL, NOT_PROCESSED_ON_LAST_RUN, SPECIFIC
    }

    // backup type
    public enum BACKUP_TYPE {
        INCREMENTAL, FULL
    }

    // full backup type: synthetic/active
    public enum FULL_BACKUP_MODE {
        SYNTHETIC,
        ACTIVE;
    }

    public enum BACKUP_METHOD_MODE {
        NORMAL,
        STORAGE_SNAPSHOT;
    }


    public enum SITE_RECOVERY_RUN_TYPE {
        TEST,
        RUN;
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        MINUTE, HOUR
    }

    public enum FAILOVER_TYPE {
        PLANNED_FAILOVER,
        EMERGENCY_FAILOVER
    }

    /**
     * Generated by the database on insert, so it stays null until the entity has been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /*Tells current state of execution*/
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Many executions point to one Job through a required join column; toString reads
     * job.getName(), so the job must be set before the entity is printed or logged.
     */
    @ManyToOne
    @JoinColumn(name = "Job", nullable = false)
    private Job job;

    /**
     * Time this execution was added; like started and finished below, the column is nullable and
     * is converted by the named Hibernate type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Column names here are lower case, unlike the capitalised names used elsewhere in this table.
     */
    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    /**
     * With CascadeType.ALL, persisting, merging or removing an execution does the same to its
     * summary, and EAGER fetch loads the summary with every execution; the join column is
     * non-null, so a summary must be attached before the first save.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "SummaryId", nullable = false)
    private JobExecutionSummary summary;

    /**
     * Required column, so runType must be set before persisting.
     */
    @Basic
    @Column(name = "RunType", nullable = false)
    private RUN_TYPE runType;

    /**
     * Raw joined form of the vid list; read and write it only through getSourceVids and
     * setSourceVids, which convert to and from the array.
     */
    @Basic
    @Column(name = "SourceVids", nullable = true)
    private String sourceVids;

    @Basic
    @Column(name = "BackupType", nullable = true)
    private BACKUP_TYPE backupType;

    @Basic
    @Column(name = "FullBackupMode", nullable = true)
    private FULL_BACKUP_MODE fullBackupMode;

    @Column(name = "BackupMethodMode")
    private BACKUP_METHOD_MODE backupMethodMode;

    /**
     * Carries no annotations, yet field access still persists it, under the provider's default
     * column name.
     */
    private SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;

    /**
     * Recovery Time objective Type. See {@link RECOVERY_TIME_OBJECTIVE_TYPE}
     */
    @Basic
    @Column(name = "RecoveryTimeObjectiveType", nullable = true)
    private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    /**
     * depending on recoveryTimeObjectiveType represents value for minutes or hours
     */
    @Basic
    @Column(name = "RecoveryTimeObjective", nullable = true)
    private Integer recoveryTimeObjective;

    /**
     * Object storage vid which was lastly used in transport backup.
     */
    @Basic
    @Column(name = "LastBackupObjectStorageVid", nullable = true)
    private String lastBackupObjectStorageVid;

    /**
     * If not null means that initialized by Disaster recovery job
     */
    @Basic
    @Column(name = "FailoverType", nullable = true)
    private FAILOVER_TYPE failoverType;

    /**
     * If not null means that was stopped by user with userId
     */
    @Basic
    @Column(name = "StoppedByUserId", nullable = true)
    private Long stoppedByUserId;

    /**
     * The column is non-null but the Boolean has no default, so it must be set explicitly before
     * persisting.
     */
    @Basic
    @Column(name = "UseLastRunSavepointRetentionSetting", nullable = false)
    private Boolean useLastRunSavepointRetentionSetting;

    @Basic
    @Column(name = "CustomKeepSavepointCount", nullable = true)
    private Integer customKeepSavepointCount;

    @Basic
    @Column(name = "CustomKeepSavepointType", nullable = true)
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    @Basic
    @Column(name = "JobExecutionScheduleId", nullable = true)
    private Long jobExecutionScheduleId;

    /**
     * JobExecution can have a priority along with its JobPriority.
     */
    @Basic
    @Column(name = "JobPriority", nullable = true)
    private Integer jobPriority;

    /**
     * Nullable wrapper; getIsResume can return null, which callers must treat separately from
     * false.
     */
    @Basic
    @Column(name = "IsResume", nullable = true)
    private Boolean isResume;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters, returns void, so it cannot be chained.
     */
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Calling equals on the constant keeps this null-safe: an unset state yields false.
     */
    public boolean isSucceeded() {
        return STATE.SUCCEEDED.equals(state);
    }

    /**
     * Splits the stored string on each call and returns a new array; null stays null. Example:
     * stored "a;b" gives {"a","b"}, and because String.split drops trailing empty strings, stored
     * "a;" gives {"a"}.
     */
    public String[] getSourceVids() {
        return sourceVids == null ? null : sourceVids.split(SEPARATOR);
    }

    public JobExecution setSourceVids(String[] sourceVids) {
        // StringUtils.join writes null elements as empty strings, so {"a", null, "b"} is stored as
        // "a;;b" and reads back as {"a", "", "b"}.
        this.sourceVids = sourceVids == null ? null : StringUtils.join(sourceVids, SEPARATOR);
        return this;
    }

    /**
     * False when failoverType is null, which the field's own comment describes as a run not
     * started by disaster recovery.
     */
    public boolean isPlannedFailover() {
        return failoverType == FAILOVER_TYPE.PLANNED_FAILOVER;
    }

    /**
     * Constant on the left of ==, so an unset run type simply yields false.
     */
    public boolean isTestSiteRecovery() {
        return SITE_RECOVERY_RUN_TYPE.TEST == siteRecoveryRunType;
    }

    public boolean isFullBackup() {
        // False when backupType is null or INCREMENTAL; only FULL returns true.
        return (backupType != null) && (backupType == BACKUP_TYPE.FULL);
    }

    @Override
    public String toString() {
        // Requires job to be non-null because job.getName() is called; every other field is
        // appended as it is and prints "null" when unset.
        return new StringBuilder("JE for job=")
                .append(job.getName())
                .append(", started=").append(started)
                .append(", state=").append(state)
                .append(", useLastRunSavepointRetentionSetting=").append(useLastRunSavepointRetentionSetting)
                .append(", customKeepSavepointCount=").append(customKeepSavepointCount)
                .append(", customKeepSavepointType=").append(customKeepSavepointType)
                .append(", jobExecutionScheduleId=").append(jobExecutionScheduleId)
                .append(", isResume=").append(isResume)
                .toString();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public STATE getState() {
        return state;
    }

    public Job getJob() {
        return job;
    }

    public DateTime getAdded() {
        return added;
    }

    public DateTime getStarted() {
        return started;
    }

    public DateTime getFinished() {
        return finished;
    }

    public JobExecutionSummary getSummary() {
        return summary;
    }

    public RUN_TYPE getRunType() {
        return runType;
    }

    public BACKUP_TYPE getBackupType() {
        return backupType;
    }

    public FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public BACKUP_METHOD_MODE getBackupMethodMode() {
        return backupMethodMode;
    }

    public SITE_RECOVERY_RUN_TYPE getSiteRecoveryRunType() {
        return siteRecoveryRunType;
    }

    public RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
        return recoveryTimeObjectiveType;
    }

    public Integer getRecoveryTimeObjective() {
        return recoveryTimeObjective;
    }

    public String getLastBackupObjectStorageVid() {
        return lastBackupObjectStorageVid;
    }

    public FAILOVER_TYPE getFailoverType() {
        return failoverType;
    }

    public Long getStoppedByUserId() {
        return stoppedByUserId;
    }

    public Boolean getUseLastRunSavepointRetentionSetting() {
        return useLastRunSavepointRetentionSetting;
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public Long getJobExecutionScheduleId() {
        return jobExecutionScheduleId;
    }

    public Integer getJobPriority() {
        return jobPriority;
    }

    public Boolean getIsResume() {
        return isResume;
    }

    /**
     * From here on, each setter assigns its field and returns this for chaining, e.g. new
     * JobExecution().setName(n).setState(STATE.CREATED).setJob(j).
     */
    public JobExecution setName(String name) {
        this.name = name;
        return this;
    }

    public JobExecution setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Accepts any state with no transition check, so ordering such as CREATED before RUNNING
     * before a terminal state must be kept by callers.
     */
    public JobExecution setState(STATE state) {
        this.state = state;
        return this;
    }

    public JobExecution setJob(Job job) {
        this.job = job;
        return this;
    }

    public JobExecution setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public JobExecution setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public JobExecution setFinished(DateTime finished) {
        this.finished = finished;
        return this;
    }

    public JobExecution setSummary(JobExecutionSummary summary) {
        this.summary = summary;
        return this;
    }

    public JobExecution setRunType(RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    public JobExecution setBackupType(BACKUP_TYPE backupType) {
        this.backupType = backupType;
        return this;
    }

    public JobExecution setFullBackupMode(FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public JobExecution setBackupMethodMode(BACKUP_METHOD_MODE backupMethodMode) {
        this.backupMethodMode = backupMethodMode;
        return this;
    }

    public JobExecution setSiteRecoveryRunType(SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) {
        this.siteRecoveryRunType = siteRecoveryRunType;
        return this;
    }

    public JobExecution setRecoveryTimeObjectiveType(RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType) {
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        return this;
    }

    public JobExecution setRecoveryTimeObjective(Integer recoveryTimeObjective) {
        this.recoveryTimeObjective = recoveryTimeObjective;
        return this;
    }

    public JobExecution setLastBackupObjectStorageVid(String lastBackupObjectStorageVid) {
        this.lastBackupObjectStorageVid = lastBackupObjectStorageVid;
        return this;
    }

    public JobExecution setFailoverType(FAILOVER_TYPE failoverType) {
        this.failoverType = failoverType;
        return this;
    }

    public JobExecution setStoppedByUserId(Long stoppedByUserId) {
        this.stoppedByUserId = stoppedByUserId;
        return this;
    }

    public JobExecution setUseLastRunSavepointRetentionSetting(Boolean useLastRunSavepointRetentionSetting) {
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        return this;
    }

    public JobExecution setCustomKeepSavepointCount(Integer customKeepSavepointCount) {
        this.customKeepSavepointCount = customKeepSavepointCount;
        return this;
    }

    public JobExecution setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType) {
        this.customKeepSavepointType = customKeepSavepointType;
        return this;
    }

    public JobExecution setJobExecutionScheduleId(Long jobExecutionScheduleId) {
        this.jobExecutionScheduleId = jobExecutionScheduleId;
        return this;
    }

    public JobExecution setJobPriority(Integer jobPriority) {
        this.jobPriority = jobPriority;
        return this;
    }

    public JobExecution setIsResume(Boolean isResume) {
        this.isResume = isResume;
        return this;
    }
}
