/*
 * Persists one virtual machine of a vApp as a cached JPA entity and exposes it through the
 * product's generic VirtualMachine interface, which shares the class's simple name and so is
 * written fully qualified. The scalar fields are stored as set, alongside links to the vApp,
 * datacenter, storage profile, host and vCenter. The machine owns its disks, network cards and
 * savepoints, which are saved and removed with it. The interface methods derive from these:
 * storage and network names from disks and cards, the newest savepoint from the ordered list,
 * licensing from a uuid.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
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
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual machine of a vApp, as its vCenter describes it, with its disks, network cards and savepoints.
 */
@Entity(name = "VcloudVirtualMachine")
@Table(name = "vcloud_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<VcloudDiscoveryItem>,
        VirtualCenterAware {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "MorId")
    private String morId;

    /**
     * The BIOS uuid.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "InstanceUuid")
    private String instanceUuid;

    @Basic
    @Column(name = "GuestId")
    private String guestId;

    @Basic
    @Column(name = "OsType")
    private OS_TYPE osType;

    @Basic
    @Column(name = "HwVersion")
    private Long hwVersion;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    @Basic
    @Column(name = "CapacityKb")
    private Long capacityKb;

    @Basic
    @Column(name = "AllocatedKb")
    private Long allocatedKb;

    @Basic
    @Column(name = "PowerState")
    private POWER_STATE powerState;

    /**
     * Boxed and named isReplica, so Lombok's getter would be getIsReplica; the isReplica method
     * below reads the field and turns null into false.
     */
    @Basic
    @Column(name = "IsReplica")
    private Boolean isReplica;

    @Basic
    @Column(name = "ReplicationState")
    private REPLICATION_STATE replicationState;

    /**
     * Stored as set but not read by supportsCbt, which always answers true.
     */
    @Basic
    @Column(name = "CbtEnabled")
    private Boolean cbtEnabled;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private VcloudDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VappId")
    private Vapp vapp;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VdcId")
    private VirtualDatacenter vdc;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "StorageProfileId")
    private VdcStorageProfile storageProfile;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId")
    private Host host;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId")
    private VirtualCenter virtualCenter;

    /**
     * The disk side holds the foreign key, so a new disk must also get installedInVm set to be
     * linked; a disk removed from this list is deleted.
     */
    @OneToMany(mappedBy = "installedInVm", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VirtualDisk> virtualDisks;

    /**
     * Same ownership as virtualDisks, through VirtualNic.installedInVm.
     */
    @OneToMany(mappedBy = "installedInVm", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VirtualNic> virtualNics;

    /**
     * Loaded with the machine from vcloud_IpAddress, one row per address keyed by
     * VirtualMachineId.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "vcloud_IpAddress", joinColumns = @JoinColumn(name = "VirtualMachineId"))
    @Column(name = "IpAddress")
    private List<String> ipAddresses;

    /**
     * One-way link whose foreign key, VcloudVmSavepointId, sits in the savepoint table and is set
     * from this side. The Hibernate clause sorts by created ascending when loading, which
     * getLastSavepoint relies on; savepoints added in memory stay where they are put until the
     * list is reloaded.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VcloudVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;


    @Override
    public CommonConstants.HvType getHvType() {
        return VcloudConstants.HV_TYPE;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        // Always empty and immutable.
        return Collections.emptyList();
    }

    /**
     * vCloud is licensed per machine, so each machine is its own unit.
     */
    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Prefers instanceUuid and falls back to the BIOS uuid; if both are null, String.valueOf
        // yields the text "null" as the id.
        return CollectionUtils.set(new LicensedUnitIdentifier(VcloudConstants.HV_TYPE, VcloudConstants.TYPE.VCLOUD_VM.name(),
                String.valueOf(instanceUuid != null ? instanceUuid : uuid), getName(), InventoryTypeService.toVid(this)));
    }

    /**
     * The plugin knows a machine by its managed object id on the vCenter.
     */
    @Override
    public String getPluginIdentifier() {
        return morId;
    }

    @Override
    public boolean isWindowsPlatform() {
        return OS_TYPE.WINDOWS == osType;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    @Override
    public boolean isReplica() {
        // Null reads as false.
        return Boolean.TRUE.equals(isReplica);
    }

    @Override
    public boolean isPoweredOn() {
        // Any power state other than ON, null included, gives false.
        return POWER_STATE.ON == powerState;
    }

    @Override
    public boolean supportsCbt() {
        // True for every machine, whatever cbtEnabled holds.
        return true;
    }

    @Override
    public Collection<String> getStorages() {
        // The LinkedHashSet keeps profile names in first-seen order and drops repeats. Example:
        // disks on Gold, Gold, none and Silver give [Gold, Silver]; a null disk list gives an
        // empty set.
        Set<String> storages = new LinkedHashSet<>();
        if (virtualDisks != null) {
            virtualDisks.stream().filter(d -> d.getStorageProfile() != null).forEach(d -> storages.add(d.getStorageProfile().getName()));
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        // Cards without a network are skipped and names de-duplicated in first-seen order; a null
        // list gives an empty one.
        return virtualNics == null ? Collections.emptyList()
                : virtualNics.stream().filter(n -> n.getNetwork() != null).map(n -> n.getNetwork().getName()).distinct().collect(Collectors.toList());
    }

    @Override
    public String getSubType() {
        // Always null.
        return null;
    }

    @Override
    public String getLastSavepointUuid() {
        Savepoint last = getLastSavepoint();
        return last == null ? null : last.getUuid();
    }

    @Override
    public Savepoint getLastSavepoint() {
        // Loaded oldest first, so the last index holds the newest: with three savepoints it is
        // index 2. A null or empty list gives null.
        return savepoints == null || savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
    }

    @Override
    public Hierarchical getParent() {
        // The vApp is the tree parent, not the datacenter or the vCenter.
        return vapp;
    }

    @Override
    public boolean isAccessible() {
        // An unset condition counts as accessible.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
