/*
 * Maps one row of the TapeCartridges table to a JPA entity with field access and a read-write
 * second-level cache, so Hibernate reads and writes the fields directly rather than through the
 * accessors. The enums, the read-only flag and the capacity figures describe what the cartridge
 * holds and what is being done with it. Device, location and pool are eager many-to-one links,
 * while the library drive and slot are lazy one-to-one links that the other side owns. Checks such
 * as isAccessible, getCondition and isMarkedAsFree are derived from these fields and store nothing
 * of their own, and every setter returns this so that updates can be chained.
 */
package com.company.product.services.tape.cartridge.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A tape cartridge as last seen: its identity (uuid given when it was initialized, barcode, label),
 * what it holds, where it is (device, library drive or slot, location) and the pool it belongs to.
 */
@Entity
@Table(name = "TapeCartridges")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeCartridge implements BackupObjectStorage, Hierarchical {

    /**
     * Each constant equals the Java name of a field below, not its column name, so it stays valid
     * for criteria or queries on the entity only while the field keeps that name.
     */
    public static final String DEVICE_FIELD = "device";
    public static final String LOCATION_FIELD = "location";
    public static final String MEDIA_POOL_FIELD = "mediaPool";
    public static final String UUID_FIELD = "uuid";
    public static final String BARCODE_FIELD = "barcode";
    public static final String STATUS_FIELD = "status";

    /**
     * What the last scan found: nothing (a blank or erased cartridge), backups, a cleaning
     * cartridge, or data of unknown kind (not scanned yet or written by others).
     */
    public enum TAPE_CARTRIDGE_CONTENTS {
        EMPTY,
        BACKUP,
        CLEANING,
        UNKNOWN
    }

    /**
     * Whether backups can still be written: an initialized cartridge without backups, one with
     * backups that can take more, or a full one.
     */
    public enum TAPE_CARTRIDGE_STATE {
        BACKUP,
        BACKUP_EMPTY,
        BACKUP_FULL
    }

    /**
     * The outcome of the last action on the cartridge.
     */
    public enum TAPE_CARTRIDGE_STATE_INFO {
        OK,
        WARNING,
        ERROR,
        INACCESSIBLE
    }

    /**
     * Where the cartridge is and what is being done with it.
     */
    public enum TAPE_CARTRIDGE_STATUS {
        ONLINE,
        OFFLINE,
        MOVING,
        READING,
        WRITING,
        SCANNING,
        ERASING
    }

    /**
     * Kept apart from contents: isCleaningCartridge reads only this value, and nothing in this
     * class keeps it in step with a CLEANING contents value.
     */
    public enum TAPE_CARTRIDGE_TYPE {
        DATA,
        CLEANING
    }

    /**
     * Filled in by the database's identity column on insert, so it is null on a new, unsaved
     * object; equals and hashCode depend on it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * Appears in toString but not in toShortString.
     */
    @Basic
    @Column(name = "PreviousUuid")
    private String previousUuid;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Barcode")
    private String barcode;

    @Basic
    @Column(name = "Label")
    private String label;

    /**
     * Defaults to UNKNOWN on a new object to satisfy the not-null column; isEmpty and hasBackups
     * compare against this value.
     */
    @Basic
    @Column(name = "Contents", nullable = false)
    private TAPE_CARTRIDGE_CONTENTS contents = TAPE_CARTRIDGE_CONTENTS.UNKNOWN;

    /**
     * Unlike contents, stateInfo and status, this column allows null and has no default, so
     * getState returns null until a state is set.
     */
    @Basic
    @Column(name = "State")
    private TAPE_CARTRIDGE_STATE state;

    /**
     * Defaults to OK; only INACCESSIBLE changes isAccessible and getCondition, so WARNING and
     * ERROR still count as accessible.
     */
    @Basic
    @Column(name = "StateInfo", nullable = false)
    private TAPE_CARTRIDGE_STATE_INFO stateInfo = TAPE_CARTRIDGE_STATE_INFO.OK;

    /**
     * Defaults to ONLINE on a new object; it is also printed by toString.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private TAPE_CARTRIDGE_STATUS status = TAPE_CARTRIDGE_STATUS.ONLINE;

    @Basic
    @Column(name = "Type", nullable = false)
    private TAPE_CARTRIDGE_TYPE type = TAPE_CARTRIDGE_TYPE.DATA;

    /**
     * Boxed although the column is not null; isReadOnlyCartridge uses Boolean.TRUE.equals, so a
     * null passed to setReadOnly reads as false instead of throwing on unboxing.
     */
    @Basic
    @Column(name = "ReadOnly", nullable = false)
    private Boolean readOnly = Boolean.FALSE;

    /**
     * This class has no setter for capacity or freeSpace; both are primitives, so a new object
     * reports 0 for each until it is loaded.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    private long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private long freeSpace;

    /**
     * Vid of the library drive or slot the cartridge was in before a job moved it.
     */
    @Basic
    @Column(name = "PreviousContainerVid")
    private String previousContainerVid;

    /**
     * Nullable; getParent returns this value, so a cartridge with no device has no parent in the
     * hierarchy.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeDeviceId", nullable = true)
    private TapeDevice device;

    /**
     * The drive owns this link through its insertedCartridge field and this side has no setter, so
     * putting a cartridge in a drive means changing the drive, not the cartridge.
     */
    @OneToOne(mappedBy = "insertedCartridge", fetch = FetchType.LAZY)
    private TapeLibraryDrive libraryDrive;

    /**
     * Owned by the slot's insertedCartridge field in the same way as the drive link above.
     */
    @OneToOne(mappedBy = "insertedCartridge", fetch = FetchType.LAZY)
    private TapeLibrarySlot librarySlot;

    /**
     * Loaded together with the cartridge and nullable.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeLocationId", nullable = true)
    private TapeLocation location;

    /**
     * Loaded together with the cartridge; null when the cartridge is in no pool.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeMediaPoolId", nullable = true)
    private TapeMediaPool mediaPool;

    /**
     * Stored as epoch milliseconds in a long column through the named Hibernate type; every
     * DateTime field below uses the same mapping.
     */
    @Column(name = "LastWritten")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastWritten;

    @Column(name = "OverwritableAfter")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime overwritableAfter;

    @Column(name = "ProtectedDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime protectedDate;

    /**
     * This class has a getter but no setter for this value.
     */
    @Column(name = "RetiredDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime retiredDate;

    /**
     * isMarkedAsFree tests only whether this is non-null, so clearing it to null also clears the
     * free mark.
     */
    @Column(name = "MarkedAsFreeDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime markedAsFreeDate;

    /**
     * Read-only in this class, like retiredDate.
     */
    @Column(name = "MarkedAsCleaningDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime markedAsCleaningDate;

    /**
     * Boxed, so getBlockSize returns null when no block size is known.
     */
    @Basic
    @Column(name = "BlockSize")
    private Integer blockSize;

    /**
     * The column is not null and the field has no default, so setAdded must be called before the
     * first insert or the row is rejected.
     */
    @Column(name = "Added", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * This class has neither a getter nor a setter for this value.
     */
    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * The device the cartridge is in; null while it is offline.
     */
    @Override
    public Hierarchical getParent() {
        return device;
    }

    @Override
    public boolean isAccessible() {
        // The constant sits on the left, so a null stateInfo counts as accessible rather than
        // throwing.
        return TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE != stateInfo;
    }

    @Override
    public CONDITION getCondition() {
        // For example, stateInfo ERROR gives NORMAL and INACCESSIBLE gives INACCESSIBLE; no other
        // condition is ever returned.
        return isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE;
    }

    /**
     * The condition follows the state info; it can't be set.
     */
    @Override
    public void setCondition(CONDITION condition) {
        // Always throws, whatever the argument.
        throw new FeatureNotSupportedException();
    }

    public boolean isEmpty() {
        // A null contents gives false here rather than throwing, and so does UNKNOWN.
        return TAPE_CARTRIDGE_CONTENTS.EMPTY == contents;
    }

    public boolean hasBackups() {
        // True only for BACKUP contents; it does not look at state.
        return TAPE_CARTRIDGE_CONTENTS.BACKUP == contents;
    }

    public boolean isMarkedAsFree() {
        // The date is used as a flag; its value is not compared with the current time here.
        return markedAsFreeDate != null;
    }

    public boolean isCleaningCartridge() {
        // Reads type only, so a DATA cartridge whose contents are CLEANING still returns false.
        return TAPE_CARTRIDGE_TYPE.CLEANING == type;
    }

    public boolean isReadOnlyCartridge() {
        // A Boolean.FALSE or null readOnly both return false.
        return Boolean.TRUE.equals(readOnly);
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Because equals and hashCode use id, changing it on an object already held in a hash set or
     * map makes that entry unreachable.
     */
    public TapeCartridge setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public TapeCartridge setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getPreviousUuid() {
        return previousUuid;
    }

    public TapeCartridge setPreviousUuid(String previousUuid) {
        this.previousUuid = previousUuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public TapeCartridge setName(String name) {
        this.name = name;
        return this;
    }

    public String getBarcode() {
        return barcode;
    }

    public TapeCartridge setBarcode(String barcode) {
        this.barcode = barcode;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public TapeCartridge setLabel(String label) {
        this.label = label;
        return this;
    }

    public TAPE_CARTRIDGE_CONTENTS getContents() {
        return contents;
    }

    public TapeCartridge setContents(TAPE_CARTRIDGE_CONTENTS contents) {
        this.contents = contents;
        return this;
    }

    public TAPE_CARTRIDGE_STATE getState() {
        return state;
    }

    public TapeCartridge setState(TAPE_CARTRIDGE_STATE state) {
        this.state = state;
        return this;
    }

    public TAPE_CARTRIDGE_STATE_INFO getStateInfo() {
        return stateInfo;
    }

    public TapeCartridge setStateInfo(TAPE_CARTRIDGE_STATE_INFO stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public TAPE_CARTRIDGE_STATUS getStatus() {
        return status;
    }

    public TapeCartridge setStatus(TAPE_CARTRIDGE_STATUS status) {
        this.status = status;
        return this;
    }

    public TAPE_CARTRIDGE_TYPE getType() {
        return type;
    }

    public TapeCartridge setType(TAPE_CARTRIDGE_TYPE type) {
        this.type = type;
        return this;
    }

    public TapeCartridge setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public String getPreviousContainerVid() {
        return previousContainerVid;
    }

    public TapeCartridge setPreviousContainerVid(String previousContainerVid) {
        this.previousContainerVid = previousContainerVid;
        return this;
    }

    public TapeDevice getDevice() {
        return device;
    }

    public TapeCartridge setDevice(TapeDevice device) {
        this.device = device;
        return this;
    }

    public TapeLibraryDrive getLibraryDrive() {
        return libraryDrive;
    }

    public TapeLibrarySlot getLibrarySlot() {
        return librarySlot;
    }

    public TapeLocation getLocation() {
        return location;
    }

    public TapeCartridge setLocation(TapeLocation location) {
        this.location = location;
        return this;
    }

    public TapeMediaPool getMediaPool() {
        return mediaPool;
    }

    public TapeCartridge setMediaPool(TapeMediaPool mediaPool) {
        this.mediaPool = mediaPool;
        return this;
    }

    public DateTime getLastWritten() {
        return lastWritten;
    }

    public TapeCartridge setLastWritten(DateTime lastWritten) {
        this.lastWritten = lastWritten;
        return this;
    }

    public DateTime getOverwritableAfter() {
        return overwritableAfter;
    }

    public TapeCartridge setOverwritableAfter(DateTime overwritableAfter) {
        this.overwritableAfter = overwritableAfter;
        return this;
    }

    public DateTime getProtectedDate() {
        return protectedDate;
    }

    public TapeCartridge setProtectedDate(DateTime protectedDate) {
        this.protectedDate = protectedDate;
        return this;
    }

    public DateTime getRetiredDate() {
        return retiredDate;
    }

    public DateTime getMarkedAsFreeDate() {
        return markedAsFreeDate;
    }

    public TapeCartridge setMarkedAsFreeDate(DateTime markedAsFreeDate) {
        this.markedAsFreeDate = markedAsFreeDate;
        return this;
    }

    public DateTime getMarkedAsCleaningDate() {
        return markedAsCleaningDate;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public TapeCartridge setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public TapeCartridge setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public TapeCartridge setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    /**
     * The identity in one line, for logs.
     */
    public String toShortString() {
        // Shorter than toString: it leaves out contents, state, stateInfo, status and
        // previousUuid.
        return "{id=" + id + ", name='" + name + "', uuid='" + uuid + "', barcode='" + barcode + "'}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TapeCartridge)) return false;
        // Equality rests on id alone, so two unsaved cartridges with null ids compare equal, and a
        // saved copy never equals an unsaved one of the same cartridge.
        return Objects.equals(id, ((TapeCartridge) o).getId());
    }

    @Override
    public int hashCode() {
        // Hashes id only, matching equals; a null id gives one fixed hash.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Prints identity and status fields only; associations are left out, so printing never
        // touches the lazy drive or slot links.
        return "TapeCartridge{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", previousUuid='" + previousUuid + '\'' +
                ", barcode='" + barcode + '\'' +
                ", contents=" + contents +
                ", state=" + state +
                ", stateInfo=" + stateInfo +
                ", status=" + status +
                '}';
    }
}
