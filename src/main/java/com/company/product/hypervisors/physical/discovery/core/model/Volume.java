/*
 * Stores one partition reported for a disk and places it under that disk in the inventory tree. It
 * keeps no health of its own: accessibility and condition are read from the owning disk, and the
 * discovery item is reached through the disk. PhysicalMachineService.apply creates and updates
 * these rows from each host report.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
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
 * A volume (partition) of a disk of a physical machine: its mount point or drive letter and its size.
 */
@Entity(name = "PhysicalVolume")
@Table(name = "physical_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Volume implements com.company.product.services.hypervisor.interfaces.Volume, Hierarchical, DiscoveryItemAware<PhysicalDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Matched against the reported volume uuid, so a volume keeps its row and id across
     * discoveries.
     */
    @Basic
    @Column(name = "VolumeIdentifier")
    private String volumeIdentifier;

    /**
     * The drive letter when the report has one, else the mount path.
     */
    @Basic
    @Column(name = "VolumePath")
    private String volumePath;

    @Basic
    @Column(name = "FileSystem")
    private String fileSystem;

    /**
     * apply stores the reported size divided by 1024 in both capacity and allocated.
     */
    @Basic
    @Column(name = "CapacityInKb")
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb")
    private Long allocatedInKb;

    @Basic
    @Column(name = "Boot")
    private Boolean boot;

    /**
     * apply sets this and skipSupport to true for every volume.
     */
    @Basic
    @Column(name = "SnapshotReadSupport")
    private Boolean snapshotReadSupport;

    @Basic
    @Column(name = "SkipSupport")
    private Boolean skipSupport;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiskId")
    private Disk disk;

    public boolean isBoot() {
        // Null counts as not a boot volume.
        return Boolean.TRUE.equals(boot);
    }

    @Override
    public PhysicalDiscoveryItem getDiscoveryItem() {
        // Resolved through the disk, so the disk must be set before this is called.
        return disk.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return disk;
    }

    @Override
    public boolean isAccessible() {
        // A volume without a disk counts as accessible and normal; otherwise it mirrors the disk.
        return disk == null || disk.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return disk == null ? CONDITION.NORMAL : disk.getCondition();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // The condition follows the disk.
    }
}
