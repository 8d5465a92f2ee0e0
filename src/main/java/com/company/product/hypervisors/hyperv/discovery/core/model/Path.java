/*
 * Maps one row of hyperv_Paths to a storage location of a Hyper-V host and presents it through the
 * Storage and Hierarchical contracts. Discovery fills the fields. Every reported figure is derived
 * from capacity and freeSpace, and the health is derived from condition. The discovery item and
 * the parent both come through the owning host, so host must be set before those are asked for. A
 * path reports no compression or deduplication, so those answers are fixed.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.i18n.Lang;
import com.company.product.services.core.model.Hierarchical;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A folder on a Hyper-V host that replicas and recovered machines are placed in, with the capacity and free space of
 * the volume it lies on.
 */
@Entity(name = "HypervPath")
@Table(name = "hyperv_Paths")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Path implements Hierarchical, DiscoveryItemAware<HypervDiscoveryItem>, Storage {

    /**
     * Assigned by the database on insert (identity column), so it is null until the path is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Primitive, so a new Path starts at 0, and getConsumed gives 0 until discovery sets both
     * figures.
     */
    @Basic
    @Column(name = "Capacity")
    private long capacity;

    @Basic
    @Column(name = "FreeSpace")
    private long freeSpace;

    /**
     * A null condition is treated as normal by isAccessible, so a path whose condition was never
     * set counts as accessible.
     */
    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Loaded lazily, and getDiscoveryItem and getParent both go through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId")
    private HypervHost host;


    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        // Requires host to be set, because the item is not stored on the path but read from its
        // host.
        return host.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return host;
    }

    @Override
    public boolean isAccessible() {
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isOnline() {
        // Online and accessible are the same test here, and getState maps that same test to OK or
        // INACCESSIBLE.
        return isAccessible();
    }

    @Override
    public int getCompressionRatio() {
        // No compression or deduplication figures are kept for a path, so both ratios report 0.
        return 0;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public long getConsumed() {
        // Used space is what the volume lacks of its capacity: capacity 500 and freeSpace 120 give
        // 380.
        return capacity - freeSpace;
    }

    @Override
    public long getAllocated() {
        // Computed exactly like getConsumed, so allocated and consumed always match for a path.
        return capacity - freeSpace;
    }

    @Override
    public Storage.COMPRESSION getCompression() {
        return Storage.COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
    }

    @Override
    public String getTypeName() {
        return Lang.get("hyperv.storage.type.path");
    }

    @Override
    public String getLocationName() {
        // Unlike getDiscoveryItem, this tolerates a missing host and then returns null.
        return host == null ? null : host.getName();
    }

    @Override
    public Stateful.STATE getState() {
        return isAccessible() ? Stateful.STATE.OK : Stateful.STATE.INACCESSIBLE;
    }

    @Override
    public String toString() {
        // Prints only the path's own columns and not host, so printing never touches the lazy
        // association.
        return "HypervPath{id=" + id + ", name='" + name + "', capacity=" + capacity + ", freeSpace=" + freeSpace + ", condition=" + condition + '}';
    }
}
