/*
 * Persistent disk of a Nutanix virtual machine, linked to its machine and, when known, to its
 * storage container. It has no link of its own to the discovery item and reaches it through the
 * machine and the machine's cluster. Its parent is the machine. Validity and accessibility both
 * treat an unset value as the permissive one.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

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
 * A disk of a Nutanix machine: its vmdisk, the storage container it lies in and its size.
 */
@Entity(name = "NutanixVirtualDisk")
@Table(name = "nutanix_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk implements VmVirtualDisk, DiscoveryItemAware<NutanixDiscoveryItem> {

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

    /**
     * Sizes are kept in kilobytes, and both are nullable.
     */
    @Basic
    @Column(name = "CapacityInKb")
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb")
    private Long allocatedInKb;

    /**
     * The bus and index of the disk ("scsi.0"), which stays the same between a machine and its replica.
     */
    @Basic
    @Column(name = "Address")
    private String address;

    /**
     * Disks of volume groups and shared disks cannot be copied.
     */
    @Basic
    @Column(name = "Valid")
    private Boolean valid;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Nullable; VirtualMachine.getStorages skips disks that have no container.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "StorageContainerId")
    private StorageContainer storageContainer;

    /**
     * getDiscoveryItem and getParent rely on this. Because VirtualMachine maps its disk list by
     * this field with orphan removal, a disk dropped from that list is deleted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId")
    private VirtualMachine vm;


    @Override
    public boolean isValid() {
        // Only an explicit FALSE makes a disk invalid; null counts as valid.
        return !Boolean.FALSE.equals(valid);
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        // Walks from vm to cluster, so both must be set, and each step may load a lazy
        // association.
        return vm.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return vm;
    }

    @Override
    public boolean isAccessible() {
        // Only the disk's own condition counts; the machine's accessibility is not checked.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
