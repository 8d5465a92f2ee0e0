/*
 * Persists one Microsoft 365 group of the tenant as a child that hangs directly off the account
 * rather than a type group. Its accessibility combines its own stored condition with the account's
 * state. It does not implement O365Item, so it yields no licensed-user identifiers of its own.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Microsoft 365 group of the tenant.
 */
@Entity(name = "Office365Group")
@Table(name = "office365_Groups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Office365Group implements DiscoveryItemAware<Office365DiscoveryItem>, IdentifiableUuid, Hierarchical {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Guid")
    private String guid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Mail is nullable; a group need not have an address.
     */
    @Basic
    @Column(name = "Mail")
    private String mail;

    /**
     * This is required and lazy, and it is also the tree parent. isAccessible may therefore load
     * the account on first use.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        // This always returns the account, so a group is one level below the root.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // This is true only when the group's condition is normal and the account's derived
        // condition is normal. The account is not consulted when the group's own condition is not
        // normal.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(final CONDITION condition) {
        // The value is stored as given. Callers must not pass null, since the column is non-null
        // and isAccessible dereferences it.
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Only plain columns are printed, so the lazy account is never loaded here.
        return "Office365Group{name='" + name + "', guid='" + guid + "'}";
    }
}
