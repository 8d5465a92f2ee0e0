/*
 * Maps one virtual machine disk to a cached JPA row linked lazily to its machine and its
 * datastore. The machine is both its tree parent and the source of its discovery item. isValid
 * screens out disks flagged independent or rdm, which are stored in nullable Boolean columns.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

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
 * A virtual disk of a virtual machine, known by its device key; ioFilter lists the I/O filters attached to it.
 */
@Entity(name = "VmwareVirtualDisk")
@Table(name = "vmware_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk implements VmVirtualDisk, DiscoveryItemAware<VmwareDiscoveryItem> {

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

    @Basic
    @Column(name = "DiskMode")
    private String diskMode;

    /**
     * Boolean wrappers allow null, and isValid treats null like false.
     */
    @Basic
    @Column(name = "Independent")
    private Boolean independent;

    @Basic
    @Column(name = "Rdm")
    private Boolean rdm;

    @Basic
    @Column(name = "ThinDiskMode")
    private Boolean thinDiskMode;

    @Basic
    @Column(name = "CapacityInKb")
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb")
    private Long allocatedInKb;

    /**
     * A single string column; this class neither splits nor parses it.
     */
    @Basic
    @Column(name = "IoFilter")
    private String ioFilter;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    /**
     * Unlike the other inventory entities, this one has no Added column, only Updated.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreId")
    private Datastore datastore;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId")
    private VirtualMachine vm;


    /**
     * Independent and physical raw disks cannot be snapshotted, so they cannot be copied.
     */
    @Override
    public boolean isValid() {
        // Boolean.TRUE.equals keeps null from throwing. Both null gives true, independent=TRUE
        // gives false whatever rdm holds, and rdm=FALSE with independent null gives true.
        return !Boolean.TRUE.equals(independent) && !Boolean.TRUE.equals(rdm);
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // Requires vm to be set, and initializes the lazy machine proxy, so the session must still
        // be open.
        return vm.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        // The machine is the parent even though a datastore is also linked, so the disk appears
        // under its machine in the tree.
        return vm;
    }

    @Override
    public boolean isAccessible() {
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
