/*
 * Maps one row of hyperv_VirtualDisks to a disk of a discovered Hyper-V machine, tied to the
 * machine that owns it and to the Path on which its file lies. The owning machine supplies the
 * parent in the hierarchy and, through its host, the discovery item. isValid rejects only the
 * physical sub type. The condition field drives accessibility in the same way as for paths and
 * machines.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual hard disk of a Hyper-V machine: its file on the host and its size.
 */
@Entity(name = "HypervVirtualDisk")
@Table(name = "hyperv_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk implements VmVirtualDisk, DiscoveryItemAware<HypervDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "DiskIdentifier")
    private String diskIdentifier;

    @Basic
    @Column(name = "FileName")
    private String fileName;

    /**
     * Sizes in kilobytes, boxed, so either one may be null.
     */
    @Basic
    @Column(name = "CapacityInKb")
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb")
    private Long allocatedInKb;

    /**
     * The position of the drive on its controller ("0:1" is controller 0, location 1), which stays the same between
     * a machine and its replica.
     */
    @Basic
    @Column(name = "Controller")
    private String controller;

    /**
     * The resource sub type of the drive; physical pass-through disks cannot be copied.
     */
    @Basic
    @Column(name = "SubType")
    private String subType;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The storage location that holds the disk file. VirtualMachine.getStorages reads its name and
     * skips disks whose path is null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PathId")
    private Path path;

    /**
     * The owning machine maps its disk list by this field, so setting it is what places the disk
     * in that list.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId")
    private VirtualMachine vm;


    @Override
    public boolean isValid() {
        // A null subType is valid, because equals returns false for null. Only an exact match with
        // the physical sub type makes the disk invalid.
        return !com.company.product.hypervisors.hyperv.constants.HypervConstants.HARD_DISK_PHYSICAL_SUBTYPE.equals(subType);
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        // Requires vm, and that machine's host, to be set.
        return vm.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return vm;
    }

    @Override
    public boolean isAccessible() {
        // A null condition counts as accessible.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
