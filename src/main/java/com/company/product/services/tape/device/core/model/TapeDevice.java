/*
 * Persistent model shared by standalone drives and libraries, stored in one table whose integer
 * Type column picks the subclass. Most settings come in pairs: the current value, which the rest
 * of the code reads, and a desired twin that holds an edit until applyEditChanges copies it over
 * or rollbackEditChanges throws it away. areCriticalChanges compares the pairs to tell whether an
 * edit needs the device attached again. StateInfo is saved with the device and drives isOnline,
 * isAccessible and getCondition. Equality and hashing rest only on the generated id.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;

import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A tape device: a standalone drive (TapeDrive, type 0) or a library (TapeLibrary, type 1), both
 * in one table. The Type column is the discriminator and is also read as the type property.
 * Edits of a created device are kept in the desired fields until they are applied.
 */
@Entity
@Table(name = "TapeDevices")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "Type", discriminatorType = DiscriminatorType.INTEGER)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public abstract class TapeDevice implements TargetTapeBackupStorage {

    /**
     * The ordinal is the discriminator value of the subclass.
     */
    public enum TYPE {
        /**
         * Order matters: ordinal 0 here must equal the drive subclass's discriminator value, and
         * inserting or reordering constants shifts every stored value read into type.
         */
        TAPE_STANDALONE_DRIVE,
        TAPE_LIBRARY
    }

    /**
     * Same names as the plugin's cartridge compression.
     */
    public enum TAPE_COMPRESSION {
        DISABLED,
        ENABLED
    }

    /**
     * These are property names for queries on this entity, so each must equal the field it names
     * (assignedTransporter, location, defaultMediaPool); renaming one of those fields means
     * changing its constant too.
     */
    public static final String ASSIGNED_TRANSPORTER_FIELD = "assignedTransporter";
    public static final String LOCATION_FIELD = "location";
    public static final String DEFAULT_MEDIA_POOL_FIELD = "defaultMediaPool";

    /**
     * The database generates it on insert, so it stays null on a new object until that object is
     * saved; equals and hashCode use nothing else.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Read-only mirror of the discriminator: Hibernate never writes this column from the field and
     * only fills the field when a row is loaded. The initializer gives unsaved objects the right
     * value from their class, e.g. a new TapeLibrary gets TAPE_LIBRARY.
     */
    @Column(name = "Type", insertable = false, updatable = false)
    private TYPE type = this instanceof TapeLibrary ? TYPE.TAPE_LIBRARY : TYPE.TAPE_STANDALONE_DRIVE;

    /**
     * Both name columns are non-null, so a new device needs name and nameDesired set before it is
     * saved.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NameDesired", nullable = false)
    private String nameDesired;

    /**
     * uuid and path address the physical device; a difference between either one and its desired
     * twin makes areCriticalChanges true.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "UuidDesired")
    private String uuidDesired;

    /**
     * deviceName and its twin are copied by apply and rollback but are left out of
     * areCriticalChanges, so an edit of this alone needs no reattach.
     */
    @Basic
    @Column(name = "DeviceName")
    private String deviceName;

    @Basic
    @Column(name = "DeviceNameDesired")
    private String deviceNameDesired;

    @Basic
    @Column(name = "Path")
    private String path;

    @Basic
    @Column(name = "PathDesired")
    private String pathDesired;

    /**
     * Both compression columns default to DISABLED, so a new device starts with equal current and
     * desired compression.
     */
    @Basic
    @Column(name = "Compression", nullable = false)
    private TAPE_COMPRESSION tapeCompression = TAPE_COMPRESSION.DISABLED;

    @Basic
    @Column(name = "CompressionDesired", nullable = false)
    private TAPE_COMPRESSION compressionDesired = TAPE_COMPRESSION.DISABLED;

    /**
     * Has no desired twin: apply and rollback leave it alone, and TapeDrivePluginService sends
     * this current value even when it builds a service from desired values.
     */
    @Basic
    @Column(name = "BlockSize")
    private Integer blockSize;

    /**
     * This transporter pair is compared by id in areCriticalChanges; like the location and pool
     * pairs below, both sides are fetched eagerly.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TransporterHostId", nullable = true)
    private TransporterHost assignedTransporter;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TransporterHostDesiredId", nullable = true)
    private TransporterHost assignedTransporterDesired;

    /**
     * getLocationName reads only the current location; changes to location, offline location or
     * media pool never count as critical.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeLocationId", nullable = true)
    private TapeLocation location;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeLocationDesiredId", nullable = true)
    private TapeLocation locationDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "OfflineTapeLocationId", nullable = true)
    private TapeLocation defaultOfflineLocation;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "OfflineTapeLocationDesiredId", nullable = true)
    private TapeLocation defaultOfflineLocationDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeMediaPoolId", nullable = true)
    private TapeMediaPool defaultMediaPool;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeMediaPoolDesiredId", nullable = true)
    private TapeMediaPool defaultMediaPoolDesired;

    /**
     * Saved and deleted along with the device through cascade ALL, and required by the column.
     * getState reads it without a null check, while isOnline and isAccessible treat a null as not
     * attached.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    /**
     * Cartridges that were last seen in this device.
     */
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY)
    private List<TapeCartridge> cartridges;

    /**
     * Must be set through setAdded before the first save, because the column is non-null.
     */
    @Column(name = "Added", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * Takes every desired value into the current one.
     */
    public TapeDevice applyEditChanges() {
        // Each setter returns this, so the chain updates one object. Values are copied as they
        // are, nulls included: with uuidDesired null, uuid becomes null. blockSize is not touched.
        // Afterwards every pair is equal, so areCriticalChanges returns false.
        return setName(nameDesired)
                .setUuid(uuidDesired)
                .setDeviceName(deviceNameDesired)
                .setPath(pathDesired)
                .setTapeCompression(compressionDesired)
                .setAssignedTransporter(assignedTransporterDesired)
                .setLocation(locationDesired)
                .setDefaultOfflineLocation(defaultOfflineLocationDesired)
                .setDefaultMediaPool(defaultMediaPoolDesired);
    }

    /**
     * Drops a pending edit: every desired value goes back to the current one.
     */
    public TapeDevice rollbackEditChanges() {
        // Mirror of applyEditChanges in the other direction: the current values stay unchanged,
        // and afterwards areCriticalChanges is also false.
        return setNameDesired(name)
                .setUuidDesired(uuid)
                .setDeviceNameDesired(deviceName)
                .setPathDesired(path)
                .setCompressionDesired(tapeCompression)
                .setAssignedTransporterDesired(assignedTransporter)
                .setLocationDesired(location)
                .setDefaultOfflineLocationDesired(defaultOfflineLocation)
                .setDefaultMediaPoolDesired(defaultMediaPool);
    }

    /**
     * Changes that address another physical device or transporter, or another compression: they
     * need the device to be attached again before they take effect.
     */
    public boolean areCriticalChanges() {
        // Only uuid, path, compression and transporter count, and transporters are compared
        // through CommonUtils.getId on each side rather than by object. Example: an edit that
        // changes only name and location gives false; if it also changes path from one value to
        // another, it gives true.
        return ObjectUtils.notEqual(uuid, uuidDesired)
                || ObjectUtils.notEqual(path, pathDesired)
                || ObjectUtils.notEqual(tapeCompression, compressionDesired)
                || ObjectUtils.notEqual(CommonUtils.getId(assignedTransporter), CommonUtils.getId(assignedTransporterDesired));
    }

    @Override
    public Hierarchical getParent() {
        // Devices sit at the top of the hierarchy, with no parent.
        return null;
    }

    /**
     * Accessible while attached and OK, with no pending edit.
     */
    @Override
    public boolean isAccessible() {
        // All four must hold: stateInfo present, attached exactly TRUE (null counts as not
        // attached), an OK state, and no pending changes. A drive that is attached and OK but has
        // an unapplied edit is online yet not accessible.
        return Objects.nonNull(stateInfo) && Boolean.TRUE.equals(stateInfo.getAttached())
                && stateInfo.getState().isOk() && !stateInfo.getChangeStatus().hasChanges();
    }

    @Override
    public boolean isOnline() {
        return Objects.nonNull(stateInfo) && Boolean.TRUE.equals(stateInfo.getAttached());
    }

    @Override
    public CONDITION getCondition() {
        // Derived entirely from isAccessible, which is why setCondition refuses to store a
        // condition.
        return isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE;
    }

    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Stateful.STATE getState() {
        // Requires stateInfo to be set.
        return stateInfo.getState();
    }

    @Override
    public String getTypeName() {
        // String.valueOf gives the constant's name, e.g. TAPE_LIBRARY, or the text null if type is
        // null.
        return String.valueOf(getType());
    }

    @Override
    public String getLocationName() {
        return location == null ? null : location.getName();
    }

    @Override
    public Long getId() {
        return id;
    }

    public TapeDevice setId(Long id) {
        this.id = id;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public TapeDevice setName(String name) {
        this.name = name;
        return this;
    }

    public String getNameDesired() {
        return nameDesired;
    }

    public TapeDevice setNameDesired(String nameDesired) {
        this.nameDesired = nameDesired;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public TapeDevice setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getUuidDesired() {
        return uuidDesired;
    }

    public TapeDevice setUuidDesired(String uuidDesired) {
        this.uuidDesired = uuidDesired;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public TapeDevice setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceNameDesired() {
        return deviceNameDesired;
    }

    public TapeDevice setDeviceNameDesired(String deviceNameDesired) {
        this.deviceNameDesired = deviceNameDesired;
        return this;
    }

    public String getPath() {
        return path;
    }

    public TapeDevice setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPathDesired() {
        return pathDesired;
    }

    public TapeDevice setPathDesired(String pathDesired) {
        this.pathDesired = pathDesired;
        return this;
    }

    public TAPE_COMPRESSION getTapeCompression() {
        return tapeCompression;
    }

    public TapeDevice setTapeCompression(TAPE_COMPRESSION tapeCompression) {
        this.tapeCompression = tapeCompression;
        return this;
    }

    public TAPE_COMPRESSION getCompressionDesired() {
        return compressionDesired;
    }

    public TapeDevice setCompressionDesired(TAPE_COMPRESSION compressionDesired) {
        this.compressionDesired = compressionDesired;
        return this;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public TapeDevice setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public TransporterHost getAssignedTransporter() {
        return assignedTransporter;
    }

    public TapeDevice setAssignedTransporter(TransporterHost assignedTransporter) {
        this.assignedTransporter = assignedTransporter;
        return this;
    }

    public TransporterHost getAssignedTransporterDesired() {
        return assignedTransporterDesired;
    }

    public TapeDevice setAssignedTransporterDesired(TransporterHost assignedTransporterDesired) {
        this.assignedTransporterDesired = assignedTransporterDesired;
        return this;
    }

    public TapeLocation getLocation() {
        return location;
    }

    public TapeDevice setLocation(TapeLocation location) {
        this.location = location;
        return this;
    }

    public TapeLocation getLocationDesired() {
        return locationDesired;
    }

    public TapeDevice setLocationDesired(TapeLocation locationDesired) {
        this.locationDesired = locationDesired;
        return this;
    }

    public TapeLocation getDefaultOfflineLocation() {
        return defaultOfflineLocation;
    }

    public TapeDevice setDefaultOfflineLocation(TapeLocation defaultOfflineLocation) {
        this.defaultOfflineLocation = defaultOfflineLocation;
        return this;
    }

    public TapeLocation getDefaultOfflineLocationDesired() {
        return defaultOfflineLocationDesired;
    }

    public TapeDevice setDefaultOfflineLocationDesired(TapeLocation defaultOfflineLocationDesired) {
        this.defaultOfflineLocationDesired = defaultOfflineLocationDesired;
        return this;
    }

    public TapeMediaPool getDefaultMediaPool() {
        return defaultMediaPool;
    }

    public TapeDevice setDefaultMediaPool(TapeMediaPool defaultMediaPool) {
        this.defaultMediaPool = defaultMediaPool;
        return this;
    }

    public TapeMediaPool getDefaultMediaPoolDesired() {
        return defaultMediaPoolDesired;
    }

    public TapeDevice setDefaultMediaPoolDesired(TapeMediaPool defaultMediaPoolDesired) {
        this.defaultMediaPoolDesired = defaultMediaPoolDesired;
        return this;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public TapeDevice setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    /**
     * cartridges is the inverse side (mappedBy device), so replacing this list changes only the
     * in-memory object; which device a cartridge belongs to is saved through the cartridge's own
     * device field.
     */
    public TapeDevice setCartridges(List<TapeCartridge> cartridges) {
        this.cartridges = cartridges;
        return this;
    }

    public TapeDevice setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    public TapeDevice setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TapeDevice)) return false;
        // Devices are equal when their ids are equal, whatever their subclass; two unsaved
        // devices, both with a null id, are therefore equal.
        return Objects.equals(id, ((TapeDevice) o).getId());
    }

    @Override
    public int hashCode() {
        // Hash of the id alone, so it changes when an unsaved device gets its id on insert.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Uses only id, name, uuid and path, so no association is touched.
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
