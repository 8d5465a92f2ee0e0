/*
 * Persists a network share entry: its connection type, path, account, mount options and the
 * transporter that mounts it. Each editable field has a *Previous twin. applyEditChanges copies
 * current values into the twins after a successful edit, rollbackEditChanges copies them back, and
 * areCriticalChanges compares the two sets. Accessibility and condition are derived from the
 * attached StateInfo, not stored.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A network share (CIFS or NFS) added to the inventory: its path, account and mount options, and the transporter
 * that mounts it, with the values last applied (*Previous) so that an edit can be rolled back.
 */
@Entity(name = "NasDiscoveryItem")
@Table(name = NasConstants.TABLE_DISCOVERY_ITEM)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NasDiscoveryItem implements DiscoveryItem {

    /**
     * A separate enum from NasFileShare.CONNECTION_TYPE, even though the constants match.
     */
    public enum CONNECTION_TYPE {
        CIFS, NFS
    }

    /**
     * Generated by the database identity column, so it stays null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ConnectionType")
    private CONNECTION_TYPE connectionType;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Baseline copies such as this one change only through applyEditChanges and are read back by
     * rollbackEditChanges.
     */
    @Basic
    @Column(name = "NamePrevious")
    private String namePrevious;

    /**
     * The share, as \\server\share for CIFS or server:/export for NFS.
     */
    @Basic
    @Column(name = "Path")
    private String path;

    @Basic
    @Column(name = "PathPrevious")
    private String pathPrevious;

    @Basic
    @Column(name = "AdvancedMountOptions")
    private String advancedMountOptions;

    @Basic
    @Column(name = "AdvancedMountOptionsPrevious")
    private String advancedMountOptionsPrevious;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "UsernamePrevious")
    private String usernamePrevious;

    /**
     * Stored through the EncryptedString Hibernate user type, and the same holds for
     * passwordPrevious.
     */
    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    /**
     * The transporter that mounts the share and reads it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TransporterId")
    private TransporterHost transporterHost;

    /**
     * Eagerly loaded like the current transporter, so a rollback can restore it without another
     * query.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TransporterIdPrevious")
    private TransporterHost transporterHostPrevious;

    /**
     * These timestamps are persisted as epoch milliseconds in a long column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * These three flags are nullable wrappers. Their getters below treat null as false.
     */
    @Basic
    @Column(name = "PreventModification")
    private Boolean preventModification;

    @Basic
    @Column(name = "ConfirmToProceed")
    private Boolean confirmToProceed;

    @Basic
    @Column(name = "Confirmed")
    private Boolean confirmed;

    /**
     * Cascading with orphan removal deletes the old StateInfo row when it is replaced or set to
     * null.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId")
    private StateInfo stateInfo;


    /**
     * Makes the current values the baseline that rollbackEditChanges restores and areCriticalChanges compares with.
     */
    public NasDiscoveryItem applyEditChanges() {
        // Copying the transporter reference means later comparisons go through the same entity.
        namePrevious = name;
        pathPrevious = path;
        advancedMountOptionsPrevious = advancedMountOptions;
        usernamePrevious = username;
        passwordPrevious = password;
        transporterHostPrevious = transporterHost;
        return this;
    }

    /**
     * Restores the values saved by the last applyEditChanges.
     */
    public NasDiscoveryItem rollbackEditChanges() {
        // Before any applyEditChanges, the twins are null, so this would null out the edited
        // fields.
        name = namePrevious;
        path = pathPrevious;
        advancedMountOptions = advancedMountOptionsPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        transporterHost = transporterHostPrevious;
        return this;
    }

    /**
     * A new name alone needs no new discovery; another path, mount options, account or transporter does.
     */
    public boolean areCriticalChanges() {
        // Name changes are ignored. For example, only renaming gives false, while changing the
        // path from \\a\x to \\a\y gives true. Transporters are compared by id, so two loaded
        // instances of the same host do not count as a change.
        return ObjectUtils.notEqual(path, pathPrevious) ||
                ObjectUtils.notEqual(advancedMountOptions, advancedMountOptionsPrevious) ||
                ObjectUtils.notEqual(username, usernamePrevious) ||
                ObjectUtils.notEqual(password, passwordPrevious) ||
                ObjectUtils.notEqual(transporterHost == null ? null : transporterHost.getId(),
                        transporterHostPrevious == null ? null : transporterHostPrevious.getId());
    }

    @Override
    public Stateful.STATE getState() {
        // With no state info, the item reports INACCESSIBLE.
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        return Boolean.TRUE.equals(preventModification);
    }

    public boolean getConfirmToProceed() {
        return Boolean.TRUE.equals(confirmToProceed);
    }

    public boolean getConfirmed() {
        return Boolean.TRUE.equals(confirmed);
    }


    @Override
    public Hierarchical getParent() {
        // A discovery item is a root of the hierarchy and has no parent.
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    @Override
    public CONDITION getCondition() {
        // The condition is INACCESSIBLE when state info is missing or its state is inaccessible or
        // in error, and NORMAL otherwise.
        return stateInfo == null || stateInfo.getState().isInaccessible() || stateInfo.getState().isError()
                ? CONDITION.INACCESSIBLE : CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // The condition follows the state info.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String toString() {
        // Leaves out the password and every *Previous value.
        return "name='" + name + "', connectionType=" + connectionType + ", path=" + path + ", username=" + username;
    }
}
