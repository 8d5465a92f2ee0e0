/*
 * Persists one source object of a job: its target placement, its credentials, its per-object
 * switches, opaque custom state blobs and an ordered list of disk and NIC mappings. Most fields
 * are plain columns with Lombok accessors. The hand-written methods implement SourceObject: they
 * turn nullable Boolean columns into plain booleans, keep a bit set in flags, and maintain
 * componentMappings. This entity owns the mapping list, which cascades every operation and removes
 * orphans, so each mapping method edits that same list instance in place and never assigns a new
 * one. Children are only read here and are not cascaded.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;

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
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One source object of a job with its target settings, component mappings and the state that the
 * plugin keeps between runs (custom state).
 */
@Entity
@Table(name = "JobObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class JobObject implements SourceObject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The JobId column is read-only from this side, so assigning job does not move the row to
     * another job.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", insertable = false, updatable = false)
    private Job job;

    /**
     * Fetched eagerly, so loading a job object also loads its container.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ParentContainerId", nullable = true)
    private JobContainer parentContainer;

    /**
     * Cascades every operation, so saving or deleting this object also saves or deletes its
     * runtime info row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "JobObjectRuntimeInfoId", nullable = true)
    private JobObjectRuntimeInfo jobObjectRuntimeInfo;

    /**
     * Declared not null, so it must be set before the first flush.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SavepointVid", nullable = true)
    private String savepointVid;

    @Basic
    @Column(name = "LastBackupReplicationSavepointVid", nullable = true)
    private String lastBackupReplicationSavepointVid;

    @Basic
    @Column(name = "CredentialVid", nullable = true)
    private String credentialVid;

    @Basic
    @Column(name = "ExchangeLogTruncationCredentialVid", nullable = true)
    private String exchangeLogTruncationCredentialVid;

    @Basic
    @Column(name = "SqlLogTruncationCredentialVid", nullable = true)
    private String sqlLogTruncationCredentialVid;

    @Basic
    @Column(name = "FileIndexingCredentialVid", nullable = true)
    private String fileIndexingCredentialVid;

    @Basic
    @Column(name = "TargetVid", nullable = true)
    private String targetVid;

    @Basic
    @Column(name = "TargetLuVid", nullable = true)
    private String targetLuVid;

    @Basic
    @Column(name = "TargetLuCurrentVid", nullable = true)
    private String targetLuCurrentVid;

    @Basic
    @Column(name = "TargetStorageVid", nullable = true)
    private String targetStorageVid;

    @Basic
    @Column(name = "TargetStorageCurrentVid", nullable = true)
    private String targetStorageCurrentVid;

    @Basic
    @Column(name = "TargetVmFolderVid", nullable = true)
    private String targetVmFolderVid;

    @Basic
    @Column(name = "TargetVmFolderCurrentVid", nullable = true)
    private String targetVmFolderCurrentVid;

    @Basic
    @Column(name = "TargetName", nullable = true)
    private String targetName;

    @Basic
    @Column(name = "TargetCurrentName", nullable = true)
    private String targetCurrentName;

    @Basic
    @Column(name = "TargetStoragePath", nullable = true)
    private String targetStoragePath;

    @Basic
    @Column(name = "TargetStorageCurrentPath", nullable = true)
    private String targetStorageCurrentPath;

    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    /**
     * Both state blobs are large binary objects that this class stores but never reads or
     * interprets.
     */
    @Lob
    @Basic
    @Column(name = "CustomState", nullable = true)
    private byte[] customState;

    @Lob
    @Basic
    @Column(name = "VerificationCustomState", nullable = true)
    private byte[] verificationCustomState;

    /**
     * A bit set edited through setFlag; null means no bit was ever set, and setFlag reads it as
     * zero.
     */
    @Basic
    @Column(name = "Flags", nullable = true)
    private Long flags;

    @Basic
    @Column(name = "AppAwareEnabled", nullable = true)
    private Boolean appAwareEnabled;

    @Basic
    @Column(name = "ReipEnabled", nullable = true)
    private Boolean reipEnabled;

    @Basic
    @Column(name = "ExchangeLogTruncationEnabled", nullable = true)
    private Boolean exchangeLogTruncationEnabled;

    @Basic
    @Column(name = "SqlLogTruncationEnabled", nullable = true)
    private Boolean sqlLogTruncationEnabled;

    @Basic
    @Column(name = "ReipCredentialVid", nullable = true)
    private String reipCredentialVid;

    @Basic
    @Column(name = "TargetVpcVid", nullable = true)
    private String targetVpcVid;

    @Basic
    @Column(name = "TargetKeyPairVid", nullable = true)
    private String targetKeyPairVid;

    @Basic
    @Column(name = "TargetInstanceAccessType", nullable = true)
    private String targetInstanceAccessType;

    @Basic
    @Column(name = "IsolatedNetworkIdentifier", nullable = true)
    private String isolatedNetworkIdentifier;

    /**
     * Stored through the custom Hibernate type named in the annotation instead of the default date
     * mapping.
     */
    @Column(name = "RemoveBoDatetime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime removeBoDatetime;

    /**
     * Lazy, so touching the recovery point outside an open session can fail unless it was loaded
     * before.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SelectedRealtimeRecoveryPointId", nullable = true)
    private RealtimeRecoveryPoint selectedRealtimeRecoveryPoint;

    @Basic
    @Column(name = "RealtimeSessionId", nullable = true)
    private String realtimeSessionId;

    @Basic
    @Column(name = "Rpo", nullable = true)
    private Integer rpo;

    @Basic
    @Column(name = "JournalSize", nullable = true)
    private Long journalSize;

    @Basic
    @Column(name = "DataConsistencyCheckEnabled", nullable = true)
    private Boolean dataConsistencyCheckEnabled;

    /**
     * Unidirectional one-to-many: this side writes JobObjectId on each mapping row. Orphan removal
     * deletes a mapping's row once the mapping leaves this list. Rows come back in ascending Id
     * order when loaded.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "JobObjectId", nullable = false)
    @OrderBy(clause = "Id ASC")
    private List<JobObjectComponentMapping> componentMappings = new ArrayList<>();

    @Basic
    @Column(name = "TargetVappVid", nullable = true)
    private String targetVappVid;

    @Basic
    @Column(name = "TransporterHostVid", nullable = true)
    private String transporterHostVid;

    /**
     * Objects that a run derived from this one (for example the VMs of a container); they are
     * saved on their own, see Job.childObjects.
     */
    @OneToMany(mappedBy = "parentJobObject", fetch = FetchType.LAZY)
    @OrderBy(clause = "Id ASC")
    private List<ChildJobObject> children = new ArrayList<>();

    @Override
    public String getName() {
        // Example: with targetName null and sourceVid "v1" the name is "v1". An empty target name
        // is not null, so it is returned as it is.
        return targetName != null ? targetName : sourceVid;
    }

    @Override
    public SourceObject setParentContainer(SourceContainer sourceContainer) {
        // The cast accepts only a JobContainer: any other SourceContainer throws
        // ClassCastException, while null passes the cast and clears the container.
        this.parentContainer = (JobContainer) sourceContainer;
        return this;
    }


    @Override
    public List<ChildJobObject> getChildren() {
        return children;
    }

    @Override
    public boolean getExchangeLogTruncationEnabled() {
        // A null column, as on rows that never set the switch, reads as false.
        return Boolean.TRUE.equals(exchangeLogTruncationEnabled);
    }

    @Override
    public SourceObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled) {
        // The primitive argument is boxed, so after this call the field is never null.
        this.exchangeLogTruncationEnabled = exchangeLogTruncationEnabled;
        return this;
    }

    @Override
    public boolean getSqlLogTruncationEnabled() {
        // Same rule as the Exchange switch: null reads as false.
        return Boolean.TRUE.equals(sqlLogTruncationEnabled);
    }

    @Override
    public SourceObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled) {
        this.sqlLogTruncationEnabled = sqlLogTruncationEnabled;
        return this;
    }

    @Override
    public Boolean getDataConsistencyCheckEnabled() {
        // Returns a Boolean to fit the interface, but the value is never null, because a missing
        // value reads as false.
        return Boolean.TRUE.equals(dataConsistencyCheckEnabled);
    }

    /**
     * Sets or clears one flag bit; the other bits stay as they are.
     */
    @Override
    public void setFlag(long flag, boolean value) {
        // Example: with flags null, setFlag(4, true) stores 4; setFlag(1, true) then stores 5;
        // setFlag(4, false) leaves 1. A flag value with several bits sets or clears all of them
        // together, and clearing on a null field stores 0.
        long current = flags == null ? 0L : flags;
        flags = value ? (current | flag) : (current & ~flag);
    }

    /**
     * Replaces the mappings with the given ones; the list itself is kept, so orphan removal
     * deletes the rows of the mappings that were dropped.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SourceObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
        // The own list must return early, because clearing it first would also empty the argument
        // and lose every mapping.
        if (componentMappings == this.componentMappings) {
            return this;
        }
        // Clearing and refilling the tracked list, rather than assigning a new one, keeps the
        // collection instance that orphan removal works on. Hibernate fails at flush when such a
        // collection is replaced.
        this.componentMappings.clear();
        // A null argument leaves the list empty, so every existing mapping row is removed on
        // flush.
        if (componentMappings != null) {
            // The cast is unchecked, so elements of another ComponentMapping class are not caught
            // here. They fail only when they are later read as JobObjectComponentMapping.
            this.componentMappings.addAll((List<JobObjectComponentMapping>) componentMappings);
        }
        return this;
    }

    /**
     * Merges the given mappings by source vid: a mapping that exists takes the new values, the
     * others are added, and mappings no longer given are removed.
     */
    @Override
    public SourceObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
        // The argument must not be null, since it is iterated at once. Example: with stored
        // mappings for d1 and d2 and an argument for d1 and d3, the d1 object is updated in place
        // and a new object is made for d3. d2 is dropped, so its row is deleted on flush.
        List<JobObjectComponentMapping> merged = new ArrayList<>();
        for (ComponentMapping cm : componentMappings) {
            JobObjectComponentMapping existing = null;
            for (JobObjectComponentMapping candidate : this.componentMappings) {
                // A stored mapping with a null source vid never matches. An argument mapping with
                // a null source vid therefore never finds a partner and always becomes a new
                // mapping.
                if (candidate.getSourceVid() != null && candidate.getSourceVid().equals(cm.getSourceVid())) {
                    existing = candidate;
                    break;
                }
            }
            if (existing == null) {
                existing = new JobObjectComponentMapping();
            }
            // Only the plain values are overwritten here; the *Current columns of an existing
            // mapping keep what they held.
            existing.setSourceVid(cm.getSourceVid());
            existing.setSourceIdentifier(cm.getSourceIdentifier());
            existing.setTargetVid(cm.getTargetVid()).setTarget(cm.getTarget()).setType(cm.getType());
            existing.setAvailabilityZoneVid(cm.getAvailabilityZoneVid());
            existing.setSecurityGroupVids(cm.getSecurityGroupVids());
            existing.setPrimaryIp(cm.getPrimaryIp());
            existing.setDiskControllerType(cm.getDiskControllerType());
            existing.setTargetNetworkVid(cm.getTargetNetworkVid());
            // typeCurrent is seeded only while it is still null, as on a mapping just created
            // above. An existing mapping keeps its recorded current type.
            if (existing.getTypeCurrent() == null) {
                existing.setTypeCurrent(cm.getType());
            }
            merged.add(existing);
        }
        // Refilled from the separate merged list in argument order, so the old order is not kept,
        // and passing this object's own list as the argument does no harm.
        this.componentMappings.clear();
        this.componentMappings.addAll(merged);
        return this;
    }

    @Override
    public void addNewComponentMapping(String sourceVid, ComponentMapping.MAPPING_TYPE type, String targetVid, String target,
                                       String identifier) {
        JobObjectComponentMapping cm = new JobObjectComponentMapping();
        cm.setSourceVid(sourceVid);
        cm.setSourceIdentifier(identifier);
        // The plain and *Current values start out equal, so a freshly added mapping shows no
        // difference between them.
        cm.setType(type).setTypeCurrent(type).setTargetVid(targetVid).setTargetCurrentVid(targetVid)
                .setTarget(target).setTargetCurrent(target);
        componentMappings.add(cm);
    }

    /**
     * Adds a mapping for a new NIC that takes over the target settings of an existing mapping.
     */
    @Override
    public void addNewNicComponentMappingFromExistingComponent(String sourceVid, ComponentMapping existingComponentMapping) {
        // Source identifier, primary IP and disk controller type are not taken from the existing
        // mapping; they stay unset on the new one.
        JobObjectComponentMapping cm = new JobObjectComponentMapping();
        cm.setSourceVid(sourceVid);
        cm.setType(existingComponentMapping.getType()).setTypeCurrent(existingComponentMapping.getTypeCurrent())
                .setTargetVid(existingComponentMapping.getTargetVid())
                .setTargetCurrentVid(existingComponentMapping.getTargetCurrentVid())
                .setTarget(existingComponentMapping.getTarget())
                .setTargetCurrent(existingComponentMapping.getTargetCurrent());
        cm.setAvailabilityZoneVid(existingComponentMapping.getAvailabilityZoneVid());
        cm.setAvailabilityZoneCurrentVid(existingComponentMapping.getAvailabilityZoneCurrentVid());
        cm.setSecurityGroupVids(existingComponentMapping.getSecurityGroupVids());
        cm.setSecurityGroupCurrentVids(existingComponentMapping.getSecurityGroupCurrentVids());
        cm.setTargetNetworkVid(existingComponentMapping.getTargetNetworkVid());
        componentMappings.add(cm);
    }

    @Override
    public String toString() {
        // Reads only plain columns, so printing never touches the lazy job, runtime info, mappings
        // or children.
        return "JobObject{id=" + id + ", sourceVid=" + sourceVid + ", targetVid=" + targetVid + "}";
    }
}
