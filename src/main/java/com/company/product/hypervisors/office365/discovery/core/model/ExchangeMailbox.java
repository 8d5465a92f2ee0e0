/*
 * Persists one Exchange mailbox as a node of the inventory tree under its type group. It also
 * serves as a licensed item whose single user is the mailbox itself. Accessibility is its own
 * condition combined with its type group's, which in turn defers to the account. The mailbox also
 * keeps a direct link to the account for lookups that do not walk the tree.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CommonUtils;

import java.util.HashSet;
import java.util.Set;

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
 * A mailbox of the tenant: a user, shared, group or other mailbox, in its type group.
 */
@Entity(name = "Office365ExchangeMailbox")
@Table(name = "office365_ExchangeMailboxes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class ExchangeMailbox implements O365Item, DiscoveryItemAware<Office365DiscoveryItem>, IdentifiableUuid, Hierarchical {

    public enum MAILBOX_TYPE {
        USER, SHARED, GROUP, ROOM, EQUIPMENT, OTHER
    }

    /**
     * This enum is also stored by ordinal, so its constant order must stay fixed.
     */
    public enum USER_TYPE {
        MEMBER, GUEST
    }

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

    @Basic
    @Column(name = "Email")
    private String email;

    @Basic
    @Column(name = "MailboxType")
    private MAILBOX_TYPE mailboxType;

    @Basic
    @Column(name = "UserType")
    private USER_TYPE userType;

    @Basic
    @Column(name = "OwnerType")
    private Office365Constants.OWNER_TYPE ownerType;

    /**
     * This is a primitive column, so a mailbox without a stored value reads as false.
     */
    @Basic
    @Column(name = "HasLicense")
    private boolean hasLicense;

    /**
     * Size is a nullable wrapper, so an unknown size stays null rather than zero.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    /**
     * The type group is required and eager. It is the mailbox's only tree parent.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "Office365TypeGroupId", nullable = false)
    private Office365TypeGroup office365TypeGroup;

    /**
     * This is a direct, lazy link to the account. Reading it outside a session may need a load.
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
        // The parent is always the type group, never the account directly.
        return office365TypeGroup;
    }

    @Override
    public boolean isAccessible() {
        // This is true only when the mailbox's condition is normal and its type group, and so the
        // account, is accessible.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    /**
     * The users this item counts against the license: the mailbox's own user.
     */
    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // A mailbox counts as exactly one licensed user.
        Set<LicensedUnitIdentifier> result = new HashSet<>();
        // The one-element array makes the loop run once, adding one identifier keyed by this
        // mailbox's guid. The entry is added even when guid is null.
        for (String userGuid : new String[]{guid}) {
            // Every identifier is typed OFFICE365_USER. It carries the mailbox name and the
            // mailbox's inventory vid, so a license entry can be traced back to this mailbox.
            result.add(new LicensedUnitIdentifier(CommonConstants.HvType.OFFICE365, Office365Constants.TYPE.OFFICE365_USER.name(), userGuid,
                    getName(), InventoryTypeService.toVid(this)));
        }
        return result;
    }

    @Override
    public String toString() {
        // Only plain columns are printed, so no lazy association is loaded.
        return "ExchangeMailbox{name='" + name + "', guid='" + guid + "'}";
    }
}
