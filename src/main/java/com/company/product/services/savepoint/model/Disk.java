/*
 * Persists one disk of a savepoint as a row of SavepointDisks and exposes it through the
 * hypervisor disk interface. Its parent, accessibility and condition all come from the owning
 * savepoint, so a disk counts as corrupted or missing only through that savepoint's check state,
 * and setting the condition directly always throws.
 */
package com.company.product.services.savepoint.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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
 * A disk of the machine a savepoint was taken from, as the backup recorded it.
 */
@Entity
@Table(name = "SavepointDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Disk implements VmVirtualDisk {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required owner, loaded lazily; the savepoint's virtualDisks list is mapped by this field and
     * cascades saves and removals to the disk.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    @Basic
    @Column(name = "Identifier", nullable = true)
    private String identifier;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    /**
     * Also returned as the allocated size, so both report the same kilobytes, and both are null
     * when no capacity was recorded.
     */
    @Basic
    @Column(name = "CapacityInKb", nullable = true)
    private Long capacityInKb;

    /**
     * Savepoint.hasRootDisk looks for a disk with this set to TRUE; null counts as not root.
     */
    @Basic
    @Column(name = "IsRoot", nullable = true)
    private Boolean isRoot;

    @Basic
    @Column(name = "IsBoot", nullable = true)
    private Boolean isBoot;

    @Basic
    @Column(name = "ControllerType", nullable = true)
    private String controllerType;

    /**
     * The repository or tape cartridge that holds the savepoint.
     */
    @Basic
    @Column(name = "StorageVid", nullable = true)
    private String storageVid;

    @Basic
    @Column(name = "StoragePath", nullable = true)
    private String storagePath;

    /**
     * A backed-up disk is stored whole, so it allocates its capacity.
     */
    @Override
    public Long getAllocatedInKb() {
        return capacityInKb;
    }

    @Override
    public String getDiskIdentifier() {
        return identifier;
    }

    @Override
    public boolean isValid() {
        // A disk without an identifier is invalid, whatever its other fields hold.
        return identifier != null;
    }

    @Override
    public Hierarchical getParent() {
        return savepoint;
    }

    @Override
    public boolean isAccessible() {
        // A disk not attached to a savepoint counts as accessible and NORMAL; once attached, it
        // follows the savepoint's check state.
        return savepoint == null || savepoint.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return savepoint == null ? CONDITION.NORMAL : savepoint.getCondition();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Always throws; change the savepoint's check state instead.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String toString() {
        // Leaves out the savepoint, so printing a disk never loads the lazy owner.
        return "Disk{id=" + id + ", identifier=" + identifier + ", name=" + name + "}";
    }
}
