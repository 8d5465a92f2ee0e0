/*
 * A JPA entity for one region of an S3-compatible discovery item, stored in its own table with
 * field access and a read-write second-level cache. Its place in the hierarchy comes from the
 * required many-to-one link to the discovery item, which getParent returns. Whether it is
 * accessible depends on both its own condition and the parent's. Every setter except setCondition
 * returns the instance, so a region can be built in one chained expression.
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
 * Represents an S3-compatible region
 *
 */
@Entity
@Table(name = "s3Compatible_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleRegion
        implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<S3CompatibleDiscoveryItem> {
    /**
     * These constants match the Java field names ("uuid", "discoveryItem"), not the database
     * column names "Uuid" and "DiscoveryItemId".
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

    /**
     * The database fills this identity column on insert, so the id stays null until the region is
     * first saved.
     */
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

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Loaded eagerly and required, because getParent and isAccessible read it on every call.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private S3CompatibleDiscoveryItem discoveryItem;

    /**
     * Stored as a millisecond long through a custom Hibernate type, not as a SQL date column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    // getters ----------------------------------------------------------------

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Both checks must pass, so a region with a normal condition is still inaccessible when
        // its discovery item is not. Condition and parent must be set first; if either is null,
        // this throws a NullPointerException.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Unlike the other setters, this one returns nothing, so it cannot be chained.
        this.condition = condition;
    }

    // common methods ---------------------------------------------------------

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        // Only name and uuid are printed, so the output does not pull in the parent discovery
        // item.
        return "S3CompatibleRegion{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
    // Identifiable

    @Override
    public Long getId() {
        return id;
    }
    // IdentifiableUuid

    @Override
    public String getUuid() {
        return uuid;
    }
    // Hierarchical

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }
    // DiscoveryItemAware

    @Override
    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
    // own

    public DateTime getAdded() {
        return added;
    }

    public DateTime getUpdated() {
        return updated;
    }
    // setters ----------------------------------------------------------------

    public S3CompatibleRegion setId(Long id) {
        // Each setter returns this for chaining, as createAfterInitialCreationState-style builders
        // do.
        this.id = id;
        return this;
    }

    public S3CompatibleRegion setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public S3CompatibleRegion setName(String name) {
        this.name = name;
        return this;
    }

    public S3CompatibleRegion setDiscoveryItem(S3CompatibleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public S3CompatibleRegion setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public S3CompatibleRegion setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
