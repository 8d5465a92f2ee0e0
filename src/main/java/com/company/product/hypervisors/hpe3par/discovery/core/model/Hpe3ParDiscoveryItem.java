/*
 * Persists one HPE storage array connection as a JPA entity and derives its accessibility from an
 * eagerly loaded StateInfo. Connection settings change through chained setters. applyEditChanges
 * then copies them into the Previous columns, or rollbackEditChanges copies them back, and
 * areCriticalChanges compares the two sets. Refresh data such as model, counts, version and
 * timestamps is written by plain setters and has no previous copy. A new item starts with its own
 * StateInfo and zero counts, but with null Previous values.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A persisted HPE 3PAR storage connection. Name, host, port, user name and password each have a "Previous"
 * copy holding the last applied values, so a pending edit can be committed or undone.
 */
@Entity
@Table(name = "hpe3par_DiscoveryItems")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Hpe3ParDiscoveryItem implements DiscoveryItem {

    /**
     * Matches the field name "host", not the mapped column "Host".
     */
    public static final String HOST_COLUMN = "host";
    /**
     * Generated by the database on insert, so it is null on a new item until the item is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "Name", nullable = false)
    private String name;
    @Column(name = "Host", nullable = false)
    private String host;
    @Column(name = "Port", nullable = false)
    private Integer port;
    @Column(name = "UserName", nullable = false)
    private String username;
    /**
     * The password and its previous copy are stored through the EncryptedString Hibernate type.
     */
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;
    /**
     * The state info is saved and deleted together with the item (cascade ALL) and always loaded
     * with it.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;
    /**
     * Stored as given. Nothing in this class reads it before setters or applyEditChanges change
     * values.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private boolean preventModification;
    /**
     * Defaults to zero so a new item meets the non-null column before any refresh.
     */
    @Column(name = "VolumeCount", nullable = false)
    private Integer volumeCount = 0;
    /**
     * Defaults to zero like volumeCount, for the same non-null column.
     */
    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount = 0;
    /**
     * Model and system version are nullable and stay null until a refresh sets them.
     */
    @Basic
    @Column(name = "Model")
    private String model;
    /**
     * There are no setters for the previous fields. applyEditChanges is the only way to fill these
     * non-null columns.
     */
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;
    @Column(name = "HostPrevious", nullable = false)
    private String hostPrevious;
    @Column(name = "PortPrevious", nullable = false)
    private Integer portPrevious;
    @Column(name = "UserNamePrevious", nullable = false)
    private String usernamePrevious;
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;
    @Column(name = "SystemVersion")
    private String systemVersion;
    /**
     * Added and Updated are Joda DateTime values mapped through the PersistentDateTimeAsMillisLong
     * type. Both columns are nullable.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
    @Basic
    @Column(name = "DeviceType")
    private TYPE deviceType;

    /**
     * A discovery item is the top of the hierarchy.
     */
    public Hierarchical getParent() {
        return null;
    }

    /**
     * Delegates to getCondition, so a missing StateInfo, an INACCESSIBLE state and an ERROR state
     * all give false.
     */
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    /**
     * Missing state info, INACCESSIBLE and ERROR all count as inaccessible; every other state is
     * normal.
     */
    public Hierarchical.CONDITION getCondition() {
        return this.stateInfo == null
            || Stateful.STATE.INACCESSIBLE.equals(this.stateInfo.getState())
            || Stateful.STATE.ERROR.equals(this.stateInfo.getState())
            ? Hierarchical.CONDITION.INACCESSIBLE
            : Hierarchical.CONDITION.NORMAL;
    }

    /**
     * Condition is derived from the state, so it cannot be set.
     */
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * A missing state info reports INACCESSIBLE, consistent with getCondition.
     */
    public Stateful.STATE getState() {
        return this.stateInfo == null ? Stateful.STATE.INACCESSIBLE : this.stateInfo.getState();
    }

    public boolean getPreventModification() {
        return preventModification;
    }


    /**
     * Makes the current values the new baseline; afterwards areCriticalChanges returns false. The
     * name is copied as well, although it is not compared.
     */
    public Hpe3ParDiscoveryItem applyEditChanges() {
        this.namePrevious = name;
        this.hostPrevious = host;
        this.portPrevious = port;
        this.usernamePrevious = username;
        this.passwordPrevious = password;
        return this;
    }

    /**
     * Restores the last applied connection values. Model, counts, version and device type are left
     * as they are.
     */
    public Hpe3ParDiscoveryItem rollbackEditChanges() {
        // If applyEditChanges has never run, this sets name, host, port, user name and password to
        // null.
        this.name = namePrevious;
        this.host = hostPrevious;
        this.port = portPrevious;
        this.username = usernamePrevious;
        this.password = passwordPrevious;
        return this;
    }

    /**
     * The name is not compared, so renaming alone is not critical. notEqual treats two nulls as
     * equal.
     */
    public boolean areCriticalChanges() {
        // Example: on a new item with host, port, user name and password set but applyEditChanges
        // never run, every Previous value is null, so the host comparison is already true. After
        // applyEditChanges, changing only the port to a different number makes the result true
        // again.
        return ObjectUtils.notEqual(host, hostPrevious)
            || ObjectUtils.notEqual(port, portPrevious)
            || ObjectUtils.notEqual(username, usernamePrevious)
            || ObjectUtils.notEqual(password, passwordPrevious);
    }

    /**
     * Requires a device type to be set; a null type fails here.
     */
    public String getDeviceTypeName() {
        return Lang.get(this.getDeviceType().getName(), new Object[]{});
    }


    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public Integer getVolumeCount() {
        return volumeCount;
    }

    public Integer getSnapshotCount() {
        return snapshotCount;
    }

    public String getModel() {
        return model;
    }

    public String getNamePrevious() {
        return namePrevious;
    }

    public String getHostPrevious() {
        return hostPrevious;
    }

    public Integer getPortPrevious() {
        return portPrevious;
    }

    public String getUsernamePrevious() {
        return usernamePrevious;
    }

    public String getPasswordPrevious() {
        return passwordPrevious;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public TYPE getDeviceType() {
        return deviceType;
    }

    /**
     * Every new item gets its own state info, so getStateInfo is non-null unless replaced with
     * null.
     */
    public Hpe3ParDiscoveryItem() {
        this.stateInfo = new StateInfo();
    }

    public Hpe3ParDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Rollback restores the name as well, although areCriticalChanges ignores it.
     */
    public Hpe3ParDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Changing host, port, user name or password leaves the Previous copy as it was.
     * areCriticalChanges therefore reports the change until applyEditChanges or
     * rollbackEditChanges runs.
     */
    public Hpe3ParDiscoveryItem setHost(String host) {
        this.host = host;
        return this;
    }

    public Hpe3ParDiscoveryItem setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Hpe3ParDiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public Hpe3ParDiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Passing null makes getCondition and getState both report INACCESSIBLE.
     */
    public Hpe3ParDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public Hpe3ParDiscoveryItem setPreventModification(boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    /**
     * The refresh operation passes the first value of the volume service's count pair here. The
     * column is declared non-null.
     */
    public Hpe3ParDiscoveryItem setVolumeCount(Integer volumeCount) {
        this.volumeCount = volumeCount;
        return this;
    }

    public Hpe3ParDiscoveryItem setSnapshotCount(Integer snapshotCount) {
        this.snapshotCount = snapshotCount;
        return this;
    }

    public Hpe3ParDiscoveryItem setModel(String model) {
        this.model = model;
        return this;
    }

    public Hpe3ParDiscoveryItem setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Hpe3ParDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Hpe3ParDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * The refresh operation does not set this field, so the device type keeps whatever value was
     * set when the item was created or edited.
     */
    public Hpe3ParDiscoveryItem setDeviceType(TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    /**
     * Each constant holds a message key resolved by getDeviceTypeName. UNKNOWN maps to a generic
     * storage device key.
     */
    public enum TYPE {
        /**
         * deviceType is stored by ordinal, so a constant inserted anywhere but at the end would
         * shift the meaning of stored values.
         */
        HPE_3PAR("name.hpe3par.name"),
        HPE_PRIMERA("name.hpeprimera.name"),
        HPE_ALLETRA_9000("name.hpealletra9000.name"),
        UNKNOWN("name.hpe.storagedevice"),
        ;

        /**
         * Holds the message key, which getName returns; the inherited name() still returns the
         * constant name.
         */
        private final String name;

        TYPE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
