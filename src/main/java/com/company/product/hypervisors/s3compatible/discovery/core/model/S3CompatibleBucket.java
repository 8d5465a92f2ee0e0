/*
 * JPA entity for one discovered bucket, held in Hibernate's second-level cache with read-write
 * concurrency. Each bucket belongs to exactly one region, and both its owning discovery item and
 * its hierarchy parent are reached through that region. A bucket's accessibility therefore
 * combines its own stored condition with the discovery item's derived condition. Setters return
 * the instance so a bucket can be built in one chained expression before it is persisted.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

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

/**
 * Entity class related to permanent storage of discovered S3Compatible buckets in the DB.
 *
 */
@Entity
@Table(name = "s3Compatible_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleBucket implements

        Identifiable,
        IdentifiableUuid,
        Hierarchical,
        DiscoveryItemAware<S3CompatibleDiscoveryItem> {

    /**
     * Equals the name of the region field, so queries on this entity can refer to the region
     * association through this constant instead of a literal.
     */
    public static final String COLUMN_REGION = "region";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Eagerly fetched and non-nullable; getDiscoveryItem, getParent and isAccessible all
     * dereference it, so a bucket must have its region set before any of those is called.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)
    private S3CompatibleRegion region;

    /**
     * A bucket keeps its own stored condition and accepts setCondition, unlike the discovery item,
     * whose condition is derived from its state info.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "SupportObjectLock", nullable = false)
    private Boolean supportObjectLock;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * Skips the region level: the hierarchy parent is the discovery item, the same object
     * getDiscoveryItem returns, so walking up from a bucket reaches the account in one step.
     */
    @Override
    public Hierarchical getParent() {
        return this.getRegion().getDiscoveryItem();
    }

    /**
     * True only when this bucket's condition is normal and the discovery item is accessible too;
     * for example, a normal bucket under an item whose state is ERROR reports false, because that
     * item then derives INACCESSIBLE.
     */
    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    /**
     * Returns nothing, unlike the other setters, because its signature comes from the interface
     * method it overrides.
     */
    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "S3CompatibleBucket{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }

    // *****************************************************************************************************************
    // generated code
    // *****************************************************************************************************************

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public S3CompatibleRegion getRegion() {
        return region;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    public Boolean getSupportObjectLock() {
        return supportObjectLock;
    }

    public DateTime getAdded() {
        return added;
    }

    public DateTime getUpdated() {
        return updated;
    }

    /**
     * These setters return this, so a new bucket can be assembled in one chained expression.
     */
    public S3CompatibleBucket setId(Long id) {
        this.id = id;
        return this;
    }

    public S3CompatibleBucket setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public S3CompatibleBucket setName(String name) {
        this.name = name;
        return this;
    }

    public S3CompatibleBucket setRegion(S3CompatibleRegion region) {
        this.region = region;
        return this;
    }

    public S3CompatibleBucket setSupportObjectLock(Boolean supportObjectLock) {
        this.supportObjectLock = supportObjectLock;
        return this;
    }

    public S3CompatibleBucket setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public S3CompatibleBucket setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

}
