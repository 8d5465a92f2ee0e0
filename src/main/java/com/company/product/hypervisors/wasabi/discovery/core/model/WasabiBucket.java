/*
 * Hibernate entity in wasabi_Bucket, cached read-write, for a bucket that belongs many-to-one to a
 * WasabiRegion. It reaches its discovery item and its hierarchy parent through that region, so
 * both lookups need the region to be set. isAccessible combines the bucket's own condition with
 * the parent's accessibility. Every setter except setCondition returns this, so calls can be
 * chained.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "wasabi_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WasabiBucket implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<WasabiDiscoveryItem> {
    /**
     * Holds the same text as the region field's name, so renaming the field breaks lookups made
     * through this constant.
     */
    public static final String  COLUMN_REGION = "region";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long                id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String              uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String              name;

    /**
     * The region is loaded eagerly and cannot be null in the column, so every loaded bucket
     * arrives with the region that getDiscoveryItem, getParent and isAccessible dereference.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)
    private WasabiRegion        region;

    /**
     * The column allows null, but isAccessible calls isNormal on this field, so a condition must
     * be set before asking for accessibility.
     */
    @Basic
    @Column(name = "Condition", nullable = true)
    private CONDITION           condition;

    @Basic
    @Column(name = "SupportObjectLock", nullable = true)
    private Boolean             supportObjectLock;

    /**
     * Added and Updated are both mapped through the custom PersistentDateTimeAsMillisLong type
     * instead of a default date mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime            added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime            updated;

    @Override
    public Long getId() {
        return id;
    }

    public WasabiBucket setId(Long id) {
        this.id = id;
        return this;
    }


    @Override
    public String getName() {
        return name;
    }

    public WasabiBucket setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public WasabiBucket setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public WasabiRegion getRegion() {
        return region;
    }

    public WasabiBucket setRegion(WasabiRegion region) {
        this.region = region;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public WasabiBucket setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public WasabiBucket setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Boolean getSupportObjectLock() {
        return supportObjectLock;
    }

    public WasabiBucket setSupportObjectLock(Boolean supportObjectLock) {
        this.supportObjectLock = supportObjectLock;
        return this;
    }

    @Override
    public WasabiDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * Returns the same object as getDiscoveryItem, so in the hierarchy a bucket's parent is the
     * discovery item itself, not its region.
     */
    @Override
    public Hierarchical getParent() {
        return getRegion().getDiscoveryItem();
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits on the bucket's own condition. If the condition is not normal, the result
        // is false without asking the parent. Otherwise the result is the discovery item's
        // isAccessible, so a normal bucket under an inaccessible item also yields false.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Prints only name and uuid, so logging a bucket never reads the region or its discovery
        // item.
        return "Bucket{" +
            "name='" + name + '\'' +
            ", uuid='" + uuid + '\'' +
            '}';
    }
}
