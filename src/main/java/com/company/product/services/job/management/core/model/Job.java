/*
 * JPA entity for a row of the Jobs table, mapped by field access and kept in Hibernate's
 * second-level cache with read-write concurrency. It owns the job's schedules, options,
 * statistics, containers, objects, site recovery actions and optional policy rule group through
 * cascaded associations. It links to its tenant group, which also serves as its hierarchical
 * parent. Setters return the job so calls can be chained. Beyond plain accessors, classification
 * predicates combine TYPE with TARGET_STORAGE_TYPE, hasEditChanges consults the options and each
 * object, and schedule helpers read or reset the ordered schedule list.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "Jobs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Job implements Identifiable, Hierarchical, Comparable<Job>, HasSourceObjects, HasSourceContainers,
        HasPolicyRuleGroup {

    /**
     * These strings equal the Java field names below (status, group, hvType, name, type, uuid), so
     * renaming one of those fields means updating its constant too.
     */
    public static final String STATUS_FIELD = "status";
    public static final String GROUP_FIELD = "group";
    public static final String HV_TYPE_FIELD = "hvType";
    public static final String NAME_FIELD = "name";
    public static final String TYPE_FIELD = "type";

    public static final String UUID_FIELD = "uuid";

    /**
     * The is* predicates near the end of the class test this value, several of them together with
     * targetStorageType.
     */
    public enum TYPE {
        REPLICATION, BACKUP, RECOVERY_VMS, RECOVERY_FILES, RECOVERY_OBJECTS, BACKUP_COPY, FLASH_BOOT, REPLICA_FAILOVER, SITE_RECOVERY, REPLICA_FAILBACK, RECOVERY_VMS_FROM_TAPE, RECOVERY_ORACLE_DATABASE,
        REAL_TIME_REPLICATION, REAL_TIME_REPLICA_FAILOVER
    }

    public enum STATUS {
        OK, FAILED, RUNNING, STOPPED
    }

    /**
     * getMustBeEnabled singles out TENANT_DISABLE; the other reasons are only stored.
     */
    public enum DISABLE_REASON {
        USER, // Disabled by user

        AUTO, // Disabled automatically

        TENANT_DISABLE, // Disabled during tenant disable operation

        NONE, // No special reason set

        TENANT_ENABLE; // Enabled after tenant was enabled
    }

    public enum FILTER_TYPE {
        SOURCES, // Job sources
        TARGETS, // Job targets
        ALL; // Sources and targets
    }

    /**
     * Combined with TYPE: BACKUP_COPY with TAPE is a backup copy to tape, and
     * RECOVERY_VMS_FROM_TAPE with NEW_VM counts as a recovery job.
     */
    public enum TARGET_STORAGE_TYPE {
        DISK, TAPE, NEW_VM
    }

    public enum MERGE_JOB_RESULT {
        SUCCESS, FAILED, PENDING;
    }

    /**
     * Generated by a database identity column, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "TargetStorageType", nullable = false)
    private TARGET_STORAGE_TYPE targetStorageType;

    @Basic
    @Column(name = "LastBackupObjectStorageVid", nullable = true)
    private String lastBackupObjectStorageVid;

    /**
     * Declared as a Boolean wrapper; getEnabledForProcessing and getMustBeEnabled unbox it, so a
     * null here throws a NullPointerException there.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    @Basic
    @Column(name = "DisableReason", nullable = false)
    private DISABLE_REASON disableReason;

    @Basic
    @Column(name = "Licensed", nullable = false)
    private Boolean licensed;

    @Basic
    @Column(name = "Edited", nullable = false)
    private Boolean edited;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    /**
     * Tenant to which this job is assigned to
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId", nullable = true)
    private Group group;

    /**
     * Cascade with orphan removal means dropping a schedule from this list deletes its row; the
     * list is ordered by the Position column, which makes its first element the one
     * resolveTimezone uses.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "Position ASC")
    private List<JobScheduleProperties> jobSchedules;

    /**
     * Fetched eagerly, so hasEditChanges can call it as soon as the job is loaded; the join column
     * is non-null, so every persisted job has options.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "JobOptionsId", nullable = false)
    private JobOptions jobOptions;

    /**
     * Loaded lazily; resolveRunCount dereferences it, so a job without statistics would throw
     * there.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "StatisticsId", nullable = false)
    private JobStatistics statistics;

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<JobContainer> containers;

    /**
     * Has no initializer, so addObject creates the list on demand while addSourceObject expects it
     * to exist already.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<JobObject> objects;

    /**
     * Unlike the sibling collections it has no cascade, so persisting or deleting the job does not
     * persist or delete these child objects. It starts as an empty list.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<ChildJobObject> childObjects = new ArrayList<>();

    /**
     * Ordered by the position column, so list order follows the stored positions.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "position ASC")
    private List<SiteRecoveryAction> actions;

    /**
     * Optional: the join column is nullable, so getPolicyRuleGroup may return null.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = true)
    private PolicyRuleGroup policyRuleGroup;

    /**
     * Stored through a custom Hibernate user type; the same mapping is used for updated, viewed
     * and enabledSince.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date"
            + ".PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date"
            + ".PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date"
            + ".PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Basic
    @Column(name = "OriginalLocations", nullable = true)
    private String originalLocations;

    /**
     * Time, when this object was changed from "disabled" to "enabled". Default value is null.
     */
    @Column(name = "EnabledSince")
    @Type(type = "com.company.product.utils.hibernate.date"
            + ".PersistentDateTimeAsMillisLong")
    private DateTime enabledSince;

    @Basic
    @Column(name = "SaveSlot", nullable = true)
    private String saveSlot;

    @Basic
    @Column(name = "ScheduleRetention", nullable = false)
    private Boolean scheduleRetention;

    @Basic
    @Column(name = "PrioritySchedule", nullable = false)
    private Boolean prioritySchedule;
    /**
     * Nullable column; its getter reports null as false.
     */
    @Basic
    @Column(name = "HasChangedSavepointRetentionSettingSinceLastRun", nullable = true)
    private Boolean hasChangedSavepointRetentionSettingSinceLastRun;

    @Basic
    @Column(name = "FromBackup", nullable = true)
    private Boolean fromBackup;

    @Basic
    @Column(name = "MergeJobSlot", nullable = true)
    private String mergeJobSlot;


    //region [Getters/setters]

    public Boolean getEdited() {
        return edited;
    }

    public Job setEdited(Boolean edited) {
        this.edited = edited;
        return this;
    }

    /**
     * Places the job under its tenant group in the hierarchy; the result is null for a job with no
     * group.
     */
    @Override
    public com.company.product.services.core.model.Hierarchical getParent() {
        return group;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    /**
     * Always NORMAL for jobs; setCondition below refuses any change.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Jobs do not support changing their condition, so any call fails.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Long getId() {
        return id;
    }

    public TYPE getType() {
        return type;
    }

    public Job setType(TYPE type) {
        this.type = type;
        return this;
    }

    public TARGET_STORAGE_TYPE getTargetStorageType() {
        return targetStorageType;
    }

    public Job setTargetStorageType(TARGET_STORAGE_TYPE targetStorageType) {
        this.targetStorageType = targetStorageType;
        return this;
    }

    public String getLastBackupObjectStorageVid() {
        return lastBackupObjectStorageVid;
    }

    public Job setLastBackupObjectStorageVid(String lastBackupObjectStorageVid) {
        this.lastBackupObjectStorageVid = lastBackupObjectStorageVid;
        return this;
    }

    public Job setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Job setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Job setName(String name) {
        this.name = name;
        return this;
    }

    public DISABLE_REASON getDisableReason() {
        return disableReason;
    }

    public Job setDisableReason(DISABLE_REASON disableReason) {
        this.disableReason = disableReason;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Job setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Job setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public Job setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public List<JobScheduleProperties> getJobSchedules() {
        return jobSchedules;
    }

    public Job setJobSchedules(List<JobScheduleProperties> jobSchedules) {
        this.jobSchedules = jobSchedules;
        return this;
    }

    /**
     * Is there any enabled schedules
     */
    public boolean hasEnabledSchedules() {
        // Returns true at the first enabled schedule and false for an empty list. jobSchedules
        // must be non-null and each getEnabled() non-null, since the loop unboxes it.
        for (JobScheduleProperties jobSchedule : jobSchedules) {
            if (jobSchedule.getEnabled()) {
                return true;
            }
        }

        return false;
    }

    public DateTime getCurrentTimeInJobTz() {
        // Depends on resolveTimezone, so it needs at least one schedule.
        return DatetimeUtils.getCurrentDatetimeInTz(resolveTimezone());
    }

    /**
     * Resolves the job time zone from its first schedule
     */
    public String resolveTimezone() {
        // Takes the zone from the first schedule in Position order and ignores the others; an
        // empty list throws IndexOutOfBoundsException.
        return jobSchedules.get(0).resolveTimezone();
    }

    /**
     * Reset all schedule properties, next run related fields, that can be used by cron.
     */
    public Job resetSchedules() {
        // Clears the next-run, next-triggered-run and its type on every schedule; the chain works
        // because each JobScheduleProperties setter returns the schedule.
        for (JobScheduleProperties jobSchedule : jobSchedules) {
            jobSchedule.setNextRun(null)
                    .setNextTriggeredRun(null)
                    .setNextTriggeredRunType(null);
        }

        return this;
    }

    public JobOptions getJobOptions() {
        return jobOptions;
    }

    public Job setJobOptions(JobOptions jobOptions) {
        this.jobOptions = jobOptions;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public Job setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Job setHvType(String value) {
        // Looks the enum up by its stored value through HvType.getByValue, and unknown strings are
        // handled by that method.
        this.hvType = CommonConstants.HvType.getByValue(value);
        return this;
    }

    public Group getGroup() {
        return group;
    }

    public Job setGroup(Group group) {
        this.group = group;
        return this;
    }

    public Job setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public JobStatistics getStatistics() {
        return statistics;
    }

    public Job setStatistics(JobStatistics statistics) {
        this.statistics = statistics;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }

    public Job setStatus(STATUS status) {
        this.status = status;
        return this;
    }


    public Boolean getLicensed() {
        return licensed;
    }

    public Job setLicensed(Boolean licensed) {
        this.licensed = licensed;
        return this;
    }

    @Override
    public List<JobContainer> getContainers() {
        return containers;
    }

    public Job setContainers(List<JobContainer> containers) {
        this.containers = containers;
        return this;
    }

    @Override
    @Deprecated
    public List<JobObject> getObjects() {
        return objects;
    }

    public Job setObjects(List<JobObject> objects) {
        this.objects = objects;
        return this;
    }

    /**
     * Creates the list on first use, so this works on a new job whose objects were never set; the
     * object is appended in call order.
     */
    public Job addObject(@NN JobObject object) {
        if (this.objects == null) {
            this.objects = new ArrayList<>();
        }
        this.objects.add(object);
        return this;
    }

    /**
     * Re-creates the list if setChildObjects replaced it with null.
     */
    public Job addChildJobObject(@NN ChildJobObject childJobObject) {
        if (this.childObjects == null) {
            this.childObjects = new ArrayList<>();
        }
        this.childObjects.add(childJobObject);

        return this;
    }

    public List<ChildJobObject> getChildObjects() {
        return childObjects;
    }

    public void setChildObjects(List<ChildJobObject> childObjects) {
        this.childObjects = childObjects;
    }

    @Override
    public void addSourceObject(SourceObject sourceObject) {
        // Casts to JobObject, so any other SourceObject throws ClassCastException. Unlike
        // addObject, it does not create the list when objects is null.
        objects.add((JobObject) sourceObject);
    }

    @Override
    public SourceObject createNewSourceObject() {
        // Returns a new unattached JobObject that is not yet part of this job.
        return new JobObject();
    }

    public List<SiteRecoveryAction> getActions() {
        return actions;
    }

    public Job setActions(List<SiteRecoveryAction> actions) {
        this.actions = actions;
        return this;
    }

    @Override
    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public Job setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public String getOriginalLocations() {
        return originalLocations;
    }

    public Job setOriginalLocations(String originalLocations) {
        this.originalLocations = originalLocations;
        return this;
    }

    public DateTime getEnabledSince() {
        return enabledSince;
    }

    public Job setEnabledSince(DateTime enabledSince) {
        this.enabledSince = enabledSince;
        return this;
    }

    public String getSaveSlot() {
        return saveSlot;
    }

    public Job setSaveSlot(String saveSlot) {
        this.saveSlot = saveSlot;
        return this;
    }

    public String getMergeJobSlot() {
        return mergeJobSlot;
    }

    public Job setMergeJobSlot(String mergeJobSlot) {
        this.mergeJobSlot = mergeJobSlot;
        return this;
    }

    public Boolean getScheduleRetention() {
        return scheduleRetention;
    }

    public Job setScheduleRetention(Boolean scheduleRetention) {
        this.scheduleRetention = scheduleRetention;
        return this;
    }

    public Boolean getPrioritySchedule() {
        return prioritySchedule;
    }

    public Job setPrioritySchedule(Boolean prioritySchedule) {
        this.prioritySchedule = prioritySchedule;
        return this;
    }

    public Boolean getHasChangedSavepointRetentionSettingSinceLastRun() {
        // Older rows may hold null in this nullable column; null is reported as false so callers
        // can unbox the result.
        if (hasChangedSavepointRetentionSettingSinceLastRun == null) {
            return false;
        }
        return hasChangedSavepointRetentionSettingSinceLastRun;
    }

    public Job setHasChangedSavepointRetentionSettingSinceLastRun(Boolean hasChangedRetentionSettingSinceLastRun) {
        this.hasChangedSavepointRetentionSettingSinceLastRun = hasChangedRetentionSettingSinceLastRun;
        return this;
    }

    public Boolean getFromBackup() {
        return fromBackup;
    }

    public Job setFromBackup(Boolean fromBackup) {
        this.fromBackup = fromBackup;
        return this;
    }


    /**
     * Checks the options first, then each object in list order, and stops at the first change. For
     * example, if unchanged options are followed by a second object that has edits, it returns
     * true on that object. The object list must be non-null here.
     */
    public boolean hasEditChanges() {
        if (getJobOptions().hasEditChanges()) {
            return true;
        }

        for (JobObject jo : getObjects()) {
            if (jo.hasEditChanges()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Is job considered to be enabled
     */
    public Boolean getEnabledForProcessing() {
        // True only when the job is both enabled and licensed. For example, enabled=true with
        // licensed=false gives false. Either value being null throws on unboxing.
        return enabled && licensed;
    }

    public Boolean getEnabledState() {
        return enabled;
    }

    /**
     * True only for a disabled job whose reason is TENANT_DISABLE. For example, enabled=false with
     * reason USER gives false, while enabled=false with TENANT_DISABLE gives true.
     */
    public boolean getMustBeEnabled() {
        return !enabled && DISABLE_REASON.TENANT_DISABLE == disableReason;
    }

    /**
     * Resolves run count
     */
    public Integer resolveRunCount() {
        // Reads through the lazy statistics association and returns whatever count it holds, null
        // included.
        return statistics.getRunCount();
    }

    //endregion

    public boolean isBackupJob() {
        return TYPE.BACKUP.equals(type);
    }

    public boolean isSiteRecovery() {
        return TYPE.SITE_RECOVERY.equals(type);
    }

    public boolean isRecoveryJob() {
        // Covers RECOVERY_VMS and FLASH_BOOT, plus tape recovery only when its target is NEW_VM; a
        // RECOVERY_VMS_FROM_TAPE job targeting DISK is not counted.
        return TYPE.RECOVERY_VMS.equals(type) ||
                TYPE.FLASH_BOOT.equals(type) ||
                isRecoveryTapeBackupToVm();
    }

    public boolean isBackupCopyToTape() {
        // Uses == on enums, so a null type or target storage type gives false instead of throwing.
        return TYPE.BACKUP_COPY == type && TARGET_STORAGE_TYPE.TAPE == targetStorageType;
    }

    public boolean isRecoveryTapeBackup() {
        return getType() == TYPE.RECOVERY_VMS_FROM_TAPE;
    }

    public boolean isTapeBackupRelated() {
        // True for any tape recovery whatever its target storage type, and for backup copies only
        // when they target TAPE.
        return isBackupCopyToTape() || isRecoveryTapeBackup();
    }

    public boolean isBackupCopyJob() {
        return TYPE.BACKUP_COPY.equals(type);
    }

    public boolean isBackupCopyRepositoryToRepository() {
        // A BACKUP_COPY job with a DISK target; the same test with TAPE appears in the next
        // method.
        return isBackupCopyJob() && getTargetStorageType() == TARGET_STORAGE_TYPE.DISK;
    }

    public boolean isBackupCopyRepositoryToTape() {
        return isBackupCopyJob() && getTargetStorageType() == TARGET_STORAGE_TYPE.TAPE;
    }

    public boolean isRecoveryTapeBackupToRepository() {
        return isRecoveryTapeBackup() && getTargetStorageType() == TARGET_STORAGE_TYPE.DISK;
    }

    public boolean isRecoveryTapeBackupToVm() {
        return isRecoveryTapeBackup() && getTargetStorageType() == TARGET_STORAGE_TYPE.NEW_VM;
    }

    @Override
    public int compareTo(Job other) {
        // Orders jobs by name with case-sensitive String ordering. Two distinct jobs with the same
        // name compare as 0, and a null name on either side throws.
        return getName().compareTo(other.getName());
    }

    @Override
    public String toString() {
        // Prints only the job's own column values and none of its associations, so building the
        // string does not load the lazy group, schedules, statistics or lists.
        return "Job{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", hvType=" + hvType +
                ", type=" + type +
                ", targetStorageType=" + targetStorageType +
                ", enabled=" + enabled +
                ", licensed=" + licensed +
                ", edited=" + edited +
                ", status=" + status +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
