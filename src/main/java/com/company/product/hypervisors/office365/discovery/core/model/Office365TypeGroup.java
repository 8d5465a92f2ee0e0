/*
 * Persists the grouping nodes of the inventory tree that sit between the account and the items.
 * Type groups can nest through a parent group. Mailboxes, drives and sites point to one of them as
 * their tree parent. A type group has no condition of its own. Condition and accessibility are
 * always read from its parent, so every answer resolves at the account's state.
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

/**
 * A container of the inventory tree that groups the items of one kind under an account: the
 * mailboxes, drives, sites and teams, and within them the user, group and other kinds.
 */
@Entity(name = "Office365TypeGroup")
@Table(name = "office365_TypeGroup")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Office365TypeGroup implements DiscoveryItemAware<Office365DiscoveryItem>, IdentifiableUuid, Hierarchical {

    public enum TYPE {
        MAILBOX, USER_MAILBOX, GROUP_MAILBOX, OTHER_MAILBOX,
        ONE_DRIVE, USER_DRIVE, GROUP_DRIVE,
        SHARE_POINT_SITE, SHARE_POINT_PERSONAL, SHARE_POINT_NON_PERSONAL, SHARE_POINT_GROUP,
        TEAM
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Unlike the items, the uuid here may be null.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * The parent group is eager, so reading a group loads its chain of parent groups at once. It
     * is null for a top-level group.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ParentGroupId")
    private Office365TypeGroup parentGroup;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @Override
    public Hierarchical getParent() {
        // For example, a USER_MAILBOX group under a MAILBOX group returns that group. The MAILBOX
        // group, having no parent group, returns the account.
        return parentGroup != null ? parentGroup : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A type group is accessible exactly when its nearest ancestor account is, however many
        // groups lie between.
        return getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        // The condition is delegated the same way, so a stored condition never exists for a type
        // group.
        return getParent().getCondition();
    }

    @Override
    public void setCondition(final CONDITION condition) {
        // A group has no condition of its own; it follows its account.
    }

    @Override
    public String toString() {
        return "Office365TypeGroup{name='" + name + "', type=" + type + "}";
    }
}
