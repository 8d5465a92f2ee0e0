/*
 * Persists a backup object as a JPA entity. It records the object's identity, its source and
 * hypervisor type, and an optional repository. It also links three eagerly loaded one-to-one
 * detail rows and a lazily loaded list of savepoints kept in creation order. Most derived values
 * read that list and treat its last element as the newest savepoint. When a repository is set it
 * fixes where the object sits; otherwise the tape backups of a savepoint do, which drives
 * getParent, isAccessible and getStorages. Child UUIDs are kept as one comma-joined string and
 * split back into a list on read.
 */
package com.company.product.services.backup.object.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

/**
 * The entity is mapped through its fields (AccessType.FIELD), so the annotations on the fields,
 * not the getters, define the columns. Instances are held in Hibernate's second-level cache with
 * read-write concurrency.
 */
@Entity
@Table(name = "BackupObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupObject implements Identifiable, HasSavepoints, HypervisorTypeAware, VmSummaryProvider, Hierarchical {

    /**
     * These strings equal the Java field names declared below, so renaming a field means updating
     * the matching constant.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_SOURCE_TYPE = "sourceType";
    public static final String FIELD_HVTYPE = "hvType";
    public static final String FIELD_REPOSITORY = "repository";
    public static final String FIELD_SAVE_POINTS = "savepoints";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "uuid", nullable = false)
    private String uuid;

    /**
     * Null means the object has no repository; getParent, isAccessible, getStorages and
     * isAccessibleBoInTape then fall back to tape data.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BackupRepositoryId", nullable = true)
    private BackupRepository repository;

    @Basic
    @Column(name = "SourceType", nullable = false)
    private SOURCE_TYPE sourceType;

    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;

    /**
     * Cascade ALL on this and the next two associations means that persisting, merging or removing
     * the BackupObject does the same to the linked row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupObjectVmInfoId", nullable = true)
    private BackupObjectVmInfo vmInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupObjectStatsId", nullable = true)
    private BackupObjectStats stats;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupObjectStateInfoId", nullable = true)
    private BackupObjectStateInfo stateInfo;

    /**
     * The created-ascending order is what makes the last element the newest savepoint, for
     * getLastSavepoint and the reverse scans below. orphanRemoval deletes a savepoint dropped from
     * this list when the session flushes.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "BackupObjectSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    /**
     * Converted by the named custom Hibernate user type rather than by a standard temporal
     * mapping.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "JobName", nullable = true)
    private String jobName;

    @Basic
    @Column(name = "JobUuid", nullable = true)
    private String jobUuid;

    /**
     * Holds the child UUIDs as one comma-joined string, or null when there are none; read it as a
     * list through getChildBackupObjectUuidList.
     */
    @Basic
    @Column(name = "ChildBackupObjectUuids", nullable = true)
    private String childBackupObjectUuids;

    @Basic
    @Column(name = "IsChild", nullable = false)
    private Boolean isChild;

    /**
     * Nullable column; isVmTemplate and getSubType both treat null the same as false.
     */
    @Basic
    @Column(name = "IsVmTemplate", nullable = true)
    private Boolean isVmTemplate;

    public enum SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        ONE_DRIVE,
        SHARE_POINT,
        VCLOUD_VAPP,
        VCLOUD_VM,
        O365_GROUP,
        SHARE_POINT_GROUP,
        OUTLOOK_USER,
        OUTLOOK_OTHER,
        SHARE_POINT_PERSONAL,
        O365_TEAMS,
        ;

        /**
         * Built from values() in declaration order. The static block below runs after this
         * initializer and removes SELF_BACKUP, leaving 12 of the 13 constants. Any constant added
         * later is included automatically.
         */
        public static final List<SOURCE_TYPE> ALL_EXCEPT_SELF_BACKUP = Stream.of(SOURCE_TYPE.values())
                .collect(Collectors.toList());

        static {
            ALL_EXCEPT_SELF_BACKUP.remove(SOURCE_TYPE.SELF_BACKUP);
        }
    }

    /**
     * getSubType returns TEMPLATE's name for objects flagged as templates.
     */
    public enum VM_TYPE {
        VM,
        TEMPLATE,
    }

    public enum REMOVE_ACTION {
        MANUALLY,
        BULK_REMOVE,
        JOB_LEGACY_RETENTION,
        SCHEDULE_RETENTION,
        REMOVE_LAST_SAVEPOINT,
        SELF_BACKUP,
        OLD_SAVEPOINT,
        EDIT_JOB,
        REMOVE_JOB,
        VAPP_CLEAN_UP,
        SITE_RECOVERY_CLEAN_UP,
        FAILBACK_CLEAN_UP,
        VOLATILE_OBJECT
    }

    /**
     * JPA requires a no-argument constructor to load rows; all state then comes from field access
     * or the fluent setters.
     */
    public BackupObject() {
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public BackupObject setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public BackupObjectStats getStats() {
        return stats;
    }

    public BackupObject setStats(BackupObjectStats stats) {
        this.stats = stats;
        return this;
    }

    public BackupObject setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getChildBackupObjectUuids() {
        return childBackupObjectUuids;
    }

    /**
     * Joins the list with commas, e.g. ["a", "b"] becomes "a,b". An empty list stores null rather
     * than an empty string.
     */
    public BackupObject setChildBackupObjectUuids(List<String> childBackupObjectUuids) {
        this.childBackupObjectUuids = childBackupObjectUuids.isEmpty() ? null : String.join(",", childBackupObjectUuids);
        return this;
    }

    /**
     * Stores the value unchanged, so it must already be in the comma-joined form that
     * getChildBackupObjectUuidList splits.
     */
    public BackupObject setChildBackupObjectUuids(String childBackupObjectUuids) {
        this.childBackupObjectUuids = childBackupObjectUuids;
        return this;
    }

    /**
     * Splits on commas into a new ArrayList the caller may modify, e.g. "a,b" gives [a, b]. When
     * StringUtils.isEmpty reports the field empty, the result is Collections.emptyList(), which
     * throws on add, so callers cannot assume the result is mutable.
     */
    public List<String> getChildBackupObjectUuidList() {
        List<String> uuidList;
        if (!StringUtils.isEmpty(childBackupObjectUuids)) {
            uuidList = new ArrayList<>(Arrays.asList(childBackupObjectUuids.split(",")));
        } else {
            uuidList = Collections.emptyList();
        }
        return uuidList;
    }

    /**
     * Returns the boxed value, which stays null until setIsChild is called even though the column
     * is non-null.
     */
    public Boolean isChild() {
        return isChild;
    }

    public BackupObject setIsChild(Boolean isChild) {
        this.isChild = isChild;
        return this;
    }

    public SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    public BackupObject setSourceType(SOURCE_TYPE sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public BackupObject setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public BackupObject setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public BackupObject setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public BackupObjectVmInfo getVmInfo() {
        return vmInfo;
    }

    public BackupObject setVmInfo(BackupObjectVmInfo vmInfo) {
        this.vmInfo = vmInfo;
        return this;
    }

    public BackupObjectStateInfo getStateInfo() {
        return stateInfo;
    }

    public BackupObject setStateInfo(BackupObjectStateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public BackupRepository getRepository() {
        return repository;
    }

    public BackupObject setRepository(BackupRepository repository) {
        this.repository = repository;
        return this;
    }

    public String getJobName() {
        return jobName;
    }

    public BackupObject setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public String getJobUuid() {
        return jobUuid;
    }

    public BackupObject setJobUuid(String jobUuid) {
        this.jobUuid = jobUuid;
        return this;
    }

    /**
     * A null flag counts as false, so an unset column never reports a template.
     */
    public boolean isVmTemplate() {
        return isVmTemplate != null && isVmTemplate;
    }

    public BackupObject setVmTemplate(Boolean vmTemplate) {
        isVmTemplate = vmTemplate;
        return this;
    }

    /**
     * Adds up each savepoint's consumed size, counting null as 0, e.g. 100, null and 50 give 150.
     * A null or empty list gives 0.
     */
    public long getTotalSavepointConsumedSize() {
        if (savepoints != null && savepoints.size() > 0) {
            return savepoints.stream().mapToLong(sp -> sp.getConsumed() == null ? 0L : sp.getConsumed()).sum();
        }
        return 0;
    }

    /**
     * Adds the consumed size of every tape backup across all savepoints, counting a null size as
     * 0. A null or empty savepoint list gives 0.
     */
    public long getTotalTapeSavepointConsumedSize() {
        long total = 0;
        if (getSavepoints() != null && getSavepoints().size() > 0) {
            for (Savepoint sp : getSavepoints()) {
                List<TapeBackup> tapeBackups = sp.getTapeBackups();
                for (TapeBackup tapeBackup : tapeBackups) {
                    total += tapeBackup.getConsumedSize() == null ? 0 : tapeBackup.getConsumedSize();
                }
            }
            return total;
        }
        return 0;
    }

    /**
     * Null when there is no savepoint; otherwise the UUID of the newest one.
     */
    @Override
    public String getLastSavepointUuid() {
        Savepoint sp = getLastSavepoint();
        if (sp == null) return null;
        return sp.getUuid();
    }

    /**
     * Relies on the created-ascending order of the list, so the last element is the newest.
     * Returns null for a null or empty list.
     */
    @Override
    public Savepoint getLastSavepoint() {
        return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1);
    }

    /**
     * Walks from newest to oldest and returns the first savepoint with a root disk, e.g. for
     * [A(root), B, C] it skips C and B and returns A's UUID. Returns null if no savepoint has one.
     */
    @Override
    public String getLastSavepointHasRootDiskUuid() {
        if (savepoints != null && savepoints.size() > 0) {
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                Savepoint savepoint = savepoints.get(i);
                if (savepoint.hasRootDisk()) {
                    return savepoint.getUuid();
                }
            }
        }
        return null;
    }

    /**
     * Same newest-to-oldest scan as getLastSavepointHasRootDiskUuid, but returns the savepoint
     * itself.
     */
    @Override
    public Savepoint getLastSavepointHasRootDisk() {
        if (savepoints != null && savepoints.size() > 0) {
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                Savepoint savepoint = savepoints.get(i);
                if (savepoint.hasRootDisk()) {
                    return savepoint;
                }
            }
        }
        return null;
    }

    @Override
    public Hierarchical getParent() {
        // The repository is the parent whenever one is set; the tape branch below is reached only
        // when repository is null.
        if (repository != null) {
            return repository;
        }

        // Without a repository the object lives on tape; the cartridge is the parent
        if (getLastSavepoint() != null && getLastSavepoint().getTapeBackups() != null
                && !getLastSavepoint().getTapeBackups().isEmpty()) {
            // Only the first tape backup of the newest savepoint is consulted; other tape backups
            // and older savepoints are not.
            return getLastSavepoint().getTapeBackups().get(0).getTapeCartridge();
        }

        // With no repository and no tape backup on the newest savepoint, the object has no parent.
        return null;
    }

    /**
     * Both branches require a normal condition. Without a repository the parent is the cartridge
     * found by getParent, and a missing parent makes the object inaccessible.
     */
    @Override
    public boolean isAccessible() {
        if (repository != null) {
            return condition.isNormal() && repository.isAccessible();
        }
        Hierarchical parent = getParent();
        return condition.isNormal() && parent != null && parent.isAccessible();

    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Sums the disk capacities of the newest savepoint only, e.g. disks of 1024 and 2048 KB give
     * 3072. Older savepoints are ignored, and no savepoint gives 0.
     */
    @Override
    public Long getCapacityKb() {
        long size = 0;
        Savepoint sp = getLastSavepoint();
        if (sp != null) {
            for (Disk disk : sp.getVirtualDisks()) {
                size += disk.getCapacityInKb();
            }
        }
        return size;
    }

    @Override
    public Long getAllocatedKb() {
        // Always returns the shared NO_DATA constant widened to long.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public POWER_STATE getPowerState() {
        // Always UNKNOWN, whatever the savepoints hold.
        return VmSummaryProvider.POWER_STATE.UNKNOWN;
    }

    /**
     * Returns the repository name as a one-element list when a repository is set. Otherwise it
     * returns the name of the first tape backup of the earliest-created savepoint, at index 0, and
     * an empty list when neither exists.
     */
    @Override
    public Collection<String> getStorages() {
        if (getRepository() != null) {
            return CollectionUtils.arl(getRepository().getName());
        }
        if (savepoints != null && savepoints.size() > 0 && savepoints.get(0).getTapeBackups() != null
                && !savepoints.get(0).getTapeBackups().isEmpty()) {
            return CollectionUtils.arl(savepoints.get(0).getTapeBackups().get(0).getName());
        }

        return Collections.emptyList();
    }

    @Override
    public Collection<String> getNetworks() {
        return Collections.emptyList();
    }

    /**
     * The template flag wins over the operating system: a template returns "TEMPLATE", otherwise
     * the newest savepoint's OS, or null with no savepoints.
     */
    @Override
    public String getSubType() {
        if (isVmTemplate != null && isVmTemplate) {
            return VM_TYPE.TEMPLATE.toString();
        }
        Savepoint sp = getLastSavepoint();
        if (sp != null) {
            return sp.getOs();
        }
        return null;
    }

    /**
     * Stays false for any hypervisor type other than AWS, even when savepoints carry root disks;
     * for AWS it stops at the first savepoint that has one.
     */
    @Override
    public boolean hasRootDisk() {
        boolean hasRootDisk = false;
        if (supportsRootDisk() && savepoints != null) {
            for (Savepoint savepoint : savepoints) {
                if (savepoint.hasRootDisk()) {
                    hasRootDisk = true;
                    break;
                }
            }
        }
        return hasRootDisk;
    }

    @Override
    public boolean supportsRootDisk() {
        return hvType == CommonConstants.HvType.AWS;
    }

    /**
     * Checks the given cartridge rather than getParent, and only for objects without a repository;
     * with a repository it always returns false.
     */
    public boolean isAccessibleBoInTape(TapeCartridge cartridge) {
        if (repository == null) {
            return condition.isNormal() && cartridge.isAccessible();
        }
        return false;
    }

    /**
     * Prints only id, name and uuid, so it reads none of the associations.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BackupObject{");
        sb.append("id='").append(id).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", uuid='").append(uuid).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
