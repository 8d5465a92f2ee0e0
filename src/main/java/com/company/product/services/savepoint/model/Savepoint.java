/*
 * Persists a savepoint as a row of Savepoints, together with its disks, NICs and tape copies,
 * which it owns, cascades to and deletes once they drop out of its lists. Besides plain
 * configuration columns it derives state from a few of them: the condition seen by the hierarchy
 * follows checkState, the retention checks compare expirationDate, immutableExpired and
 * protectedPolicy with a given time, and compareTo orders by creation time. getLinkedTapeBackups
 * puts the tape copies in the order they are read in, whole copies before the parts of a split
 * one.
 */
package com.company.product.services.savepoint.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.tape.backup.core.model.TapeBackup;

import java.util.ArrayList;
import java.util.LinkedList;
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
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A restore point of a backup object (or of an AMI, a vApp or a VM): the machine's configuration
 * when it was taken, its disks and NICs, its check and retention state, and the tape copies that
 * hold it. The owner is linked through one of the *SavepointId columns; those owned by a
 * collection on the other side are read-only here.
 */
@Entity
@Table(name = "Savepoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Savepoint implements Identifiable, Hierarchical, Comparable<Savepoint> {

    public enum TYPE {
        FULL,
        INCREMENTAL,
        UNKNOWN
    }

    /**
     * getCondition maps NOT_FOUND to NOT_FOUND and CORRUPTED to INACCESSIBLE; NEUTRAL, VERIFIED
     * and null all count as NORMAL.
     */
    public enum CHECK_STATE {
        NEUTRAL,
        VERIFIED,
        CORRUPTED,
        NOT_FOUND
    }

    public enum REMOVAL_STATE {
        NEUTRAL,
        REMOVED
    }

    /**
     * Only KEEP_FOREVER and PROTECT_UNTIL can make isSavepointProtected true; USE_JOB_RETENTION
     * and null never do.
     */
    public enum PROTECTED_POLICY {
        USE_JOB_RETENTION,
        PROTECT_UNTIL,
        KEEP_FOREVER
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "PreviousUuid", nullable = true)
    private String previousUuid;

    @Basic
    @Column(name = "InternalSavepointIdentifier", nullable = true)
    private String internalSavepointIdentifier;

    @Basic
    @Column(name = "Type", nullable = true)
    private TYPE type;

    /**
     * Stored as a long of milliseconds; a null value sorts first in compareTo.
     */
    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Basic
    @Column(name = "Consumed", nullable = true)
    private Long consumed;

    @Basic
    @Column(name = "FullSize", nullable = true)
    private Long fullSize;

    @Basic
    @Column(name = "BlockSize", nullable = true)
    private Long blockSize;

    @Basic
    @Column(name = "HwUuid", nullable = true)
    private String hwUuid;

    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Long hwVersion;

    @Basic
    @Column(name = "VmGeneration", nullable = true)
    private String vmGeneration;

    @Basic
    @Column(name = "CoreCount", nullable = true)
    private Integer coreCount;

    /**
     * In megabytes.
     */
    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    @Basic
    @Column(name = "Os", nullable = true)
    private String os;

    @Basic
    @Column(name = "CheckState", nullable = true)
    private CHECK_STATE checkState;

    @Column(name = "Checked")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime checked;

    @Basic
    @Column(name = "RemovalState", nullable = true)
    private REMOVAL_STATE removalState;

    /**
     * The source item's metadata as the plugin wrote it (JSON).
     */
    @Lob
    @Column(name = "Metadata", nullable = true)
    private String metadata;

    /**
     * Date until which the repository keeps the savepoint's objects locked (immutable).
     */
    @Column(name = "ImmutableExpired")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime immutableExpired;

    /**
     * Serves both as the expiry tested by isExpiredSp and as the end of a PROTECT_UNTIL policy.
     */
    @Column(name = "ExpirationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime expirationDate;

    @Basic
    @Column(name = "ProtectedPolicy", nullable = true)
    private PROTECTED_POLICY protectedPolicy;

    @Basic
    @Column(name = "UseJobRetention", nullable = true)
    private Boolean useJobRetention;

    @Column(name = "CopyDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime copyDate;

    @Basic
    @Column(name = "Description", nullable = true, length = 1024)
    private String description;

    @Basic
    @Column(name = "OriginalId", nullable = true)
    private String originalId;

    @Basic
    @Column(name = "ScheduleName", nullable = true)
    private String scheduleName;

    /**
     * Counts of the items the savepoint holds, as JSON.
     */
    @Lob
    @Column(name = "Statistics", nullable = true)
    private String statistics;

    @Basic
    @Column(name = "JobExecutionStepId", nullable = true)
    private Long jobExecutionStepId;

    @Basic
    @Column(name = "VirtualizationType", nullable = true)
    private String virtualizationType;

    @Basic
    @Column(name = "InstanceType", nullable = true)
    private String instanceType;

    @Basic
    @Column(name = "VpcId", nullable = true)
    private String vpcId;

    @Basic
    @Column(name = "VpcCidrBlock", nullable = true)
    private String vpcCidrBlock;

    @Basic
    @Column(name = "SubnetId", nullable = true)
    private String subnetId;

    @Basic
    @Column(name = "SubnetCidrBlock", nullable = true)
    private String subnetCidrBlock;

    @Basic
    @Column(name = "AvailabilityZoneId", nullable = true)
    private String availabilityZoneId;

    @Basic
    @Column(name = "SecurityGroupIds", nullable = true)
    private String securityGroupIds;

    /**
     * Owned by BackupObject.savepoints.
     */
    @Basic
    @Column(name = "BackupObjectSavepointId", nullable = true, insertable = false, updatable = false)
    private Long backupObjectSavepointId;

    /**
     * Owned by Ami.savepoints.
     */
    @Basic
    @Column(name = "AmiId", nullable = true, insertable = false, updatable = false)
    private Long amiId;

    /**
     * Insertable and updatable here, unlike the owner ids that a collection on the other side
     * owns.
     */
    @Basic
    @Column(name = "NutanixVmSavepointId", nullable = true)
    private Long nutanixVmSavepointId;

    @Basic
    @Column(name = "VcloudVappSavepointId", nullable = true)
    private Long vcloudVappSavepointId;

    @Basic
    @Column(name = "VcloudVmSavepointId", nullable = true)
    private Long vcloudVmSavepointId;

    /**
     * Owned by the VMware VirtualMachine.savepoints.
     */
    @Basic
    @Column(name = "VmwareVmSavepointId", nullable = true, insertable = false, updatable = false)
    private Long vmwareVmSavepointId;

    /**
     * Cascade ALL with orphanRemoval: saving or deleting the savepoint does the same to its disks,
     * and a disk taken out of this list is deleted; Hibernate tracks this list instance, so change
     * its contents rather than setting a new list.
     */
    @OneToMany(mappedBy = "savepoint", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Disk> virtualDisks = new ArrayList<>();

    @OneToMany(mappedBy = "savepoint", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Nic> virtualNics = new ArrayList<>();

    /**
     * Same ownership as the disks; getFullyTapeBackup and getLinkedTapeBackups read this list.
     */
    @OneToMany(mappedBy = "savepoint", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TapeBackup> tapeBackups = new ArrayList<>();

    public boolean isCorrupted() {
        return checkState == CHECK_STATE.CORRUPTED;
    }

    public boolean isNotFound() {
        return checkState == CHECK_STATE.NOT_FOUND;
    }

    /**
     * True when the savepoint has an expiration date at or before the given time.
     */
    public boolean isExpiredSp(long millis) {
        // Inclusive: an expiration at exactly the given millisecond counts as expired, and without
        // an expiration date the savepoint never expires here.
        return expirationDate != null && expirationDate.getMillis() <= millis;
    }

    /**
     * True when the repository lock has run out at the given time; a savepoint without a lock
     * date is not locked at all.
     */
    public boolean isImmutableExpired(long millis) {
        // Also inclusive: a lock that ends at the given millisecond has already run out.
        return immutableExpired == null || immutableExpired.getMillis() <= millis;
    }

    /**
     * Protected by the user at the given time: kept forever, or protected until a later date.
     */
    public boolean isSavepointProtected(DateTime at) {
        // Strictly after: PROTECT_UNTIL whose expirationDate equals the given time no longer
        // protects, and PROTECT_UNTIL without a date never does.
        return protectedPolicy == PROTECTED_POLICY.KEEP_FOREVER
                || (protectedPolicy == PROTECTED_POLICY.PROTECT_UNTIL && expirationDate != null && expirationDate.isAfter(at));
    }

    public boolean hasRootDisk() {
        // Iterating the lazy disk list loads it, which needs an open persistence session if it was
        // not loaded before.
        if (virtualDisks != null) {
            for (Disk disk : virtualDisks) {
                if (Boolean.TRUE.equals(disk.getIsRoot())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first tape copy that holds the whole savepoint, or null if it is only split in parts.
     */
    public TapeBackup getFullyTapeBackup() {
        // If several copies are whole, the first in list order wins.
        if (tapeBackups != null) {
            for (TapeBackup tapeBackup : tapeBackups) {
                if (tapeBackup.isFullyPart()) {
                    return tapeBackup;
                }
            }
        }
        return null;
    }

    /**
     * The savepoint is held whole on one cartridge.
     */
    public boolean isNonCrossTape() {
        return getFullyTapeBackup() != null;
    }

    /**
     * The tape copies in reading order: whole copies first, then the parts of a split copy along
     * the chain of their cartridges (each next cartridge names the one before as previous).
     */
    public LinkedList<TapeBackup> getLinkedTapeBackups() {
        LinkedList<TapeBackup> linked = new LinkedList<>();
        if (tapeBackups == null) {
            return linked;
        }
        List<TapeBackup> parts = new ArrayList<>();
        // The first pass keeps whole copies in their list order and gathers the parts of split
        // copies for chaining.
        for (TapeBackup tapeBackup : tapeBackups) {
            if (tapeBackup.isFullyPart()) {
                linked.add(tapeBackup);
            } else {
                parts.add(tapeBackup);
            }
        }
        // Each round takes the first part whose cartridge's previous uuid names no other remaining
        // part's cartridge. E.g. parts on B (previous A), A (no previous) and C (previous B) come
        // out as A, B, C; the work grows with the square of the number of parts.
        while (!parts.isEmpty()) {
            TapeBackup next = null;
            for (TapeBackup part : parts) {
                String previousUuid = part.getTapeCartridge().getPreviousUuid();
                boolean previousInParts = false;
                for (TapeBackup other : parts) {
                    if (other != part && previousUuid != null && previousUuid.equals(other.getTapeCartridge().getUuid())) {
                        previousInParts = true;
                        break;
                    }
                }
                if (!previousInParts) {
                    next = part;
                    break;
                }
            }
            // When every remaining part names another remaining one as previous, the first is
            // taken, so each round removes one part and the loop always ends.
            if (next == null) {
                next = parts.get(0);
            }
            linked.add(next);
            parts.remove(next);
        }
        return linked;
    }

    @Override
    public Hierarchical getParent() {
        // The owner is referenced by id only.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // Only NORMAL is accessible, so a corrupted or not found savepoint is inaccessible, and so
        // are its attached disks and NICs.
        return getCondition().isNormal();
    }

    @Override
    public CONDITION getCondition() {
        if (checkState == CHECK_STATE.NOT_FOUND) {
            return CONDITION.NOT_FOUND;
        }
        if (checkState == CHECK_STATE.CORRUPTED) {
            return CONDITION.INACCESSIBLE;
        }
        return CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // The condition follows the check state and cannot be set.
        throw new FeatureNotSupportedException();
    }

    /**
     * Oldest first; a savepoint without a creation time comes before the others.
     */
    @Override
    public int compareTo(Savepoint other) {
        if (created == null || other.created == null) {
            // E.g. undated against dated gives -1, dated against undated gives 1 and two undated
            // give 0; otherwise DateTime order decides.
            return created == null ? (other.created == null ? 0 : -1) : 1;
        }
        return created.compareTo(other.created);
    }

    /**
     * Also serves as toString; it reads plain columns only, so printing never loads the lazy
     * lists.
     */
    public String toShortString() {
        return "Savepoint{id=" + id + ", name=" + name + ", uuid=" + uuid + "}";
    }

    /**
     * Longer form that adds the type, creation time and retention fields.
     */
    public String toString2() {
        return "Savepoint{id=" + id + ", uuid=" + uuid + ", type=" + type + ", created=" + created
                + ", expirationDate=" + expirationDate + ", protectedPolicy=" + protectedPolicy + "}";
    }

    @Override
    public String toString() {
        return toShortString();
    }
}
