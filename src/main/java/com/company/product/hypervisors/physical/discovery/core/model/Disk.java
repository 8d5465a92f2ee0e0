/*
 * Maps a disk of a physical machine to the physical_Disks table and exposes it through
 * VmVirtualDisk. Each disk belongs to one PhysicalMachine, loaded lazily. It owns its Volume rows:
 * saving or deleting the disk cascades to them, and dropping a volume from the list deletes it.
 * Validity comes from the cluster flag, and accessibility comes from the condition.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A disk of a physical machine, with the controller it hangs on and its volumes.
 */
@Entity(name = "PhysicalDisk")
@Table(name = "physical_Disks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Disk implements VmVirtualDisk, DiscoveryItemAware<PhysicalDiscoveryItem> {

    public enum CONTROLLER_TYPE {
        IDE, SATA, SCSI, NVME, UNKNOWN
    }

    public enum TYPE {
        BASIC, DYNAMIC
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * The device of the disk as the machine names it ("\\.\PHYSICALDRIVE0", "/dev/sda").
     */
    @Basic
    @Column(name = "DiskIdentifier")
    private String diskIdentifier;

    @Basic
    @Column(name = "CapacityInKb")
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb")
    private Long allocatedInKb;

    @Basic
    @Column(name = "ControllerType")
    private CONTROLLER_TYPE controllerType;

    @Basic
    @Column(name = "Type")
    private TYPE type;

    /**
     * Disks shared by a cluster cannot be copied.
     */
    @Basic
    @Column(name = "ClusterDisk")
    private Boolean clusterDisk;

    @Basic
    @Column(name = "Condition")
    private CONDITION condition;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PhysicalMachineId")
    private PhysicalMachine physicalMachine;

    @OneToMany(mappedBy = "disk", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Volume> volumes = new ArrayList<>();

    @Override
    public boolean isValid() {
        // A null clusterDisk counts as not clustered, so the disk is valid.
        return !isClusterDisk();
    }

    @Override
    public boolean isClusterDisk() {
        return Boolean.TRUE.equals(clusterDisk);
    }

    @Override
    public PhysicalDiscoveryItem getDiscoveryItem() {
        // Resolved through the owning machine, so physicalMachine must be set or this throws
        // NullPointerException.
        return physicalMachine.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return physicalMachine;
    }

    @Override
    public boolean isAccessible() {
        // A disk whose condition was never set counts as accessible; otherwise only a normal
        // condition does.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }
}
