/*
 * Persists one disk of a virtual machine, with its sizes, backing type and copy support, as a
 * cached JPA entity. The machine owns the disk: its virtualDisks list is mapped by installedInVm
 * with cascade and orphan removal, so a disk is saved and deleted along with it. Both its
 * discovery item and its tree parent come from that machine. The storage profile and datastore
 * links record where the disk is placed.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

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
 * A virtual disk of a vCloud virtual machine, known by its device key; sizes are in KB.
 */
@Entity(name = "VcloudVirtualDisk")
@Table(name = "vcloud_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk implements VmVirtualDisk, DiscoveryItemAware<VcloudDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * The device key of the disk in its machine.
     */
    @Basic
    @Column(name = "Identifier")
    private Integer identifier;

    @Basic
    @Column(name = "CapacityInKb")
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb")
    private Long allocatedInKb;

    @Basic
    @Column(name = "AllocatedWithSnapshotsInKb")
    private Long allocatedWithSnapshotsInKb;

    @Basic
    @Column(name = "Type")
    private TYPE type;

    /**
     * Primitive, so a new disk starts as not valid until a value is set.
     */
    @Basic
    @Column(name = "Valid")
    private boolean valid;

    @Basic
    @Column(name = "SupportedState")
    private SUPPORTED_STATE supportedState;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "StorageProfileId")
    private VdcStorageProfile storageProfile;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreId")
    private Datastore datastore;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId")
    private VirtualMachine installedInVm;

    /**
     * The backing of the disk.
     */
    public enum TYPE {
        /**
         * Persisted by ordinal through the type field, so new constants go at the end; reordering
         * would change the meaning of existing rows.
         */
        FLAT, RAW, SPARSE, PMEM
    }

    /**
     * Why a disk can or cannot be copied.
     */
    public enum SUPPORTED_STATE {
        /**
         * Persisted by ordinal through supportedState, so new constants go at the end and the
         * order must stay.
         */
        SUPPORTED, INDEPENDENT, PHYSICAL, ON_PMEM_DATASTORE
    }


    @Override
    public String getDiskIdentifier() {
        // Example: device key 5 gives "5", and an unset key gives null rather than the text
        // "null".
        return identifier == null ? null : identifier.toString();
    }

    public boolean isRaw() {
        // A null type gives false.
        return TYPE.RAW == type;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        // Requires installedInVm to be set; the item comes from the machine's own discoveryItem
        // link.
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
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
