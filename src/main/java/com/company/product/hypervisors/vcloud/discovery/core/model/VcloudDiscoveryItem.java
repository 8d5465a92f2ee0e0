/*
 * Persists one vCloud Director the product discovers from, as a JPA entity kept in Hibernate's
 * second-level cache with read-write concurrency. Edits follow a fixed order. First the setters
 * change the live fields. Then areCriticalChanges compares them with the *Previous copies. Finally
 * applyEditChanges accepts the edit or rollbackEditChanges reverts it. Health is not stored on the
 * item but read from the eagerly loaded StateInfo, and both getState and getCondition derive from
 * it, which is why setCondition refuses a value.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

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
 * A vCloud Director added to the inventory: its address and account, with the values last applied (*Previous) so that an
 * edit can be rolled back.
 */
@Entity(name = "VcloudDiscoveryItem")
@Table(name = "vcloud_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VcloudDiscoveryItem implements DiscoveryItem {

    /**
     * The database generates this on insert, so it stays null until the entity is persisted and
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "NamePrevious")
    private String namePrevious;

    @Basic
    @Column(name = "Host")
    private String host;

    @Basic
    @Column(name = "HostPrevious")
    private String hostPrevious;

    @Basic
    @Column(name = "Port")
    private Integer port;

    @Basic
    @Column(name = "PortPrevious")
    private Integer portPrevious;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "UsernamePrevious")
    private String usernamePrevious;

    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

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
     * Loaded with the item and owned by it: saving or deleting the item cascades to the state
     * info, and replacing or clearing this reference removes the old StateInfo row through orphan
     * removal.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId")
    private StateInfo stateInfo;


    /**
     * Makes the current values the baseline that rollbackEditChanges restores and areCriticalChanges
     * compares with.
     */
    public VcloudDiscoveryItem applyEditChanges() {
        // Until this first runs, every *Previous field is null, so any item with a host, port or
        // account set reports critical changes.
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        return this;
    }

    /**
     * Restores the values saved by the last applyEditChanges.
     */
    public VcloudDiscoveryItem rollbackEditChanges() {
        // Restores all five fields, name included; called before any apply, it sets them all to
        // null.
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        return this;
    }

    /**
     * A new name alone needs no new discovery; another address, port or account does.
     */
    public boolean areCriticalChanges() {
        // ObjectUtils.notEqual treats two nulls as equal. Example: previous host 'a' and current
        // host 'b' give true, while a change of name alone gives false.
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(port, portPrevious) ||
                ObjectUtils.notEqual(username, usernamePrevious) ||
                ObjectUtils.notEqual(password, passwordPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        // A missing state info reads as INACCESSIBLE rather than null.
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        // Lombok generates no getter when this method exists, so the Boolean column is read here
        // and a null value comes back as false.
        return Boolean.TRUE.equals(preventModification);
    }

    /**
     * Same null-as-false reading as getPreventModification.
     */
    public boolean getConfirmToProceed() {
        return Boolean.TRUE.equals(confirmToProceed);
    }

    @Override
    public Hierarchical getParent() {
        // Root of the inventory tree, so it has no parent.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // Follows getCondition, so a state info in error counts as not accessible, not only an
        // inaccessible one.
        return getCondition().isNormal();
    }

    @Override
    public CONDITION getCondition() {
        // Only a missing state info or these two states give INACCESSIBLE; every other state of a
        // present state info yields NORMAL.
        return stateInfo == null || stateInfo.getState().isInaccessible() || stateInfo.getState().isError()
                ? CONDITION.INACCESSIBLE : CONDITION.NORMAL;
    }

    /**
     * Always throws, so code that sets conditions across Hierarchical items must skip this type or
     * catch FeatureNotSupportedException.
     */
    @Override
    public void setCondition(CONDITION condition) {
        // The condition follows the state info.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String toString() {
        // Prints only name, host and username; the passwords and the *Previous values are left
        // out.
        return "name='" + name + "', host=" + host + ", username=" + username;
    }
}
