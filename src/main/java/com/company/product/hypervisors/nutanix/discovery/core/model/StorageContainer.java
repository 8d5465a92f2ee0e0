/*
 * Maps a Nutanix storage container row to a cached Hibernate entity and presents it through the
 * generic Storage, Hierarchical and DiscoveryItemAware interfaces. Capacity, free space,
 * compression and deduplication are stored as raw columns. The Storage view derives from them the
 * allocated and consumed space, a two-valued compression setting and a state computed from the
 * condition. A container reaches its discovery item only through its lazily loaded cluster, so the
 * cluster must be set before that lookup or the accessibility check.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;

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
 * Because the entity name is explicit, queries must use NutanixStorageContainer.
 */
@Entity(name = "NutanixStorageContainer")
@Table(name = "nutanix_StorageContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StorageContainer implements Identifiable, Hierarchical, DiscoveryItemAware<NutanixDiscoveryItem>, Storage {
    /**
     * Property paths for query criteria. COLUMN_DI reaches the discovery item through the cluster
     * association.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_DI = "cluster.discoveryItem";
    public static final String COLUMN_CLUSTER = "cluster";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    private NutanixCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "Compressed", nullable = false)
    private Boolean compressed;

    @Basic
    @Column(name = "CompressionRatio", nullable = false)
    private Integer compressionRatio;

    @Basic
    @Column(name = "Deduplicated", nullable = false)
    private Boolean deduplicated;

    @Basic
    @Column(name = "DeduplicationRatio", nullable = false)
    private Integer deduplicationRatio;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public StorageContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public StorageContainer setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public StorageContainer setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * The container is accessible only when its own condition is normal and its cluster reports
     * accessible. A null condition or a null cluster throws NullPointerException.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical getParent() {
        return cluster;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Resolved through the lazy cluster on each call instead of being stored.
     */
    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return cluster.getDiscoveryItem();
    }

    public NutanixCluster getCluster() {
        return cluster;
    }

    public StorageContainer setCluster(NutanixCluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public StorageContainer setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    public StorageContainer setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * No location or type name is stored, so this method and getTypeName return null and callers
     * must handle that.
     */
    @Override
    public String getLocationName() {
        return null;
    }

    /**
     * Unboxes the stored Long, so calling this before capacity is set throws NullPointerException.
     * The same holds for getFreeSpace and the two ratio getters.
     */
    @Override
    public long getCapacity() {
        return capacity;
    }

    public StorageContainer setCapacity(Long capacity) {
        this.capacity = capacity;
        return this;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    public StorageContainer setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    public Boolean getCompressed() {
        return compressed;
    }

    public StorageContainer setCompressed(Boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public StorageContainer setCompressionRatio(Integer compressionRatio) {
        this.compressionRatio = compressionRatio;
        return this;
    }

    public Boolean getDeduplicated() {
        return deduplicated;
    }

    public StorageContainer setDeduplicated(Boolean deduplicated) {
        this.deduplicated = deduplicated;
        return this;
    }

    public StorageContainer setDeduplicationRatio(Integer deduplicationRatio) {
        this.deduplicationRatio = deduplicationRatio;
        return this;
    }

    @Override
    public int getCompressionRatio() {
        return compressionRatio;
    }

    /**
     * Maps the boolean onto the enum: true gives BEST and false gives DISABLED, with no level in
     * between. A null flag throws NullPointerException on unboxing.
     */
    @Override
    public COMPRESSION getCompression() {
        return compressed ? COMPRESSION.BEST : COMPRESSION.DISABLED;
    }

    /**
     * Reports online in every case; the condition is not consulted here.
     */
    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * Computes used space as capacity minus free space; with capacity 500 and free space 120 this
     * gives 380. getConsumed computes the same figure, so the two never differ.
     */
    @Override
    public long getAllocated() {
        return capacity - freeSpace;
    }

    @Override
    public long getConsumed() {
        return capacity - freeSpace;
    }

    @Override
    public int getDeduplicationRatio() {
        return deduplicationRatio;
    }

    @Override
    public Boolean getDeduplication() {
        return deduplicated;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    /**
     * NORMAL maps to OK, while NOT_FOUND and INACCESSIBLE both map to INACCESSIBLE. Any other
     * condition throws FeatureNotSupportedException, and a null condition throws
     * NullPointerException from the switch.
     */
    @Override
    public Stateful.STATE getState() {
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
                return Stateful.STATE.INACCESSIBLE;
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Leaves out the cluster and the compression and deduplication fields, so printing does not
     * load the lazy association.
     */
    @Override
    public String toString() {
        return "StorageContainer{" + "\nid=" + id + ",\n name='" + name + '\'' + ",\n uuid='" + uuid + '\'' + ",\n capacity=" + capacity + ",\n freeSpace="
                + freeSpace + ",\n condition=" + condition + ",\n added=" + added + ",\n updated=" + updated + '}';
    }
}
