/*
 * Persists a machine reached through a transporter and presents it through the hypervisor virtual
 * machine interface, so the rest of the product can handle it like a guest of a hypervisor.
 * PhysicalMachineService fills the fields from each host report and saves the entity. The getters
 * answer the interface from that stored state: disks and their volumes stand for virtual disks and
 * volumes, and the group, or else the discovery item, is the parent in the inventory tree. The
 * newest savepoint is the last element of a list ordered by creation time, and the machine never
 * has a host, virtual NICs or replica status.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The machine of a physical discovery item, as its transporter reports it: operating system, processors, memory,
 * disks with their volumes, and the addresses of its network cards.
 */
@Entity(name = "PhysicalMachine")
@Table(name = "physical_Machines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<PhysicalDiscoveryItem>,
        ProxyTransporterAware {

    /**
     * The platform of the machine; stored by ordinal and shown as the sub type of the item.
     */
    public enum TYPE {
        /**
         * Chosen from the OS type of the host report; isWindowsPlatform compares against WINDOWS
         * and getSubType returns the constant's name.
         */
        WINDOWS, LINUX
    }

    /**
     * Generated by the database on insert, so a new machine has no id until discover saves it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Copied from the discovery item's name on every discovery, not from the reported host name.
     */
    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Filled with the same reported BIOS id as biosGuid on every discovery.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * On a tenant's copy, the vid of the master's machine it stands for.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Identifies the machine to the plugin and inside the licensed unit identifier; getByBiosUuid
     * looks machines up by this column.
     */
    @Basic
    @Column(name = "BiosGuid")
    private String biosGuid;

    /**
     * Host name reported by the machine; when it is null or empty, getHostnameOrIp falls back to
     * the discovery item's address.
     */
    @Basic
    @Column(name = "Hostname")
    private String hostname;

    /**
     * apply sets type and osType from one Windows-or-not flag, so after a discovery the two agree.
     */
    @Basic
    @Column(name = "Type")
    private TYPE type;

    @Basic
    @Column(name = "OsType")
    private OS_TYPE osType;

    /**
     * The workstation versus server classification and the refresh's platform and version checks
     * all read this value.
     */
    @Basic
    @Column(name = "OsName")
    private String osName;

    @Basic
    @Column(name = "OsVersion")
    private String osVersion;

    /**
     * In megabytes.
     */
    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    /**
     * Sum of the capacities of all reported disks; apply writes the same sum to allocatedKb.
     */
    @Basic
    @Column(name = "CapacityKb")
    private Long capacityKb;

    @Basic
    @Column(name = "AllocatedKb")
    private Long allocatedKb;

    /**
     * Set to ON by every discovery; isPoweredOn compares against ON, so null counts as off.
     */
    @Basic
    @Column(name = "PowerState")
    private POWER_STATE powerState;

    @Basic
    @Column(name = "ReplicationState")
    private REPLICATION_STATE replicationState;

    @Basic
    @Column(name = "CbtEnabled")
    private Boolean cbtEnabled;

    /**
     * Null counts as accessible; every discovery resets it to NORMAL.
     */
    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    /**
     * Set once, when discover creates the machine.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Refreshed by every save that discover makes.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private PhysicalDiscoveryItem discoveryItem;

    /**
     * Chosen from the discovery item's platform on each discovery; getParent prefers it over the
     * item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId")
    private PhysicalMachineGroup group;

    /**
     * The names of the processors ("Intel(R) Xeon(R) ...", "QEMU Virtual CPU ..."), one per socket.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "physical_MachineCpus", joinColumns = @JoinColumn(name = "PhysicalMachineId"))
    @Column(name = "Name")
    private List<String> cpus;

    /**
     * Starts as an empty list so apply can match and add disks on a new machine; apply edits this
     * list in place, and with orphanRemoval the disks it drops are deleted when the machine is
     * saved.
     */
    @OneToMany(mappedBy = "physicalMachine", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Disk> disks = new ArrayList<>();

    /**
     * Addresses of the reported NICs, with null ones left out; getNetworks hands out a copy.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "physical_IpAddress", joinColumns = @JoinColumn(name = "PhysicalMachineId"))
    @Column(name = "IpAddress")
    private List<String> ipAddresses;

    /**
     * Ordered by creation time ascending, which lets getLastSavepoint take the last element as the
     * newest.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "physicalMachineSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;


    /**
     * The address the transporter on the machine is reached at: the host name found at discovery, else the address
     * of the discovery item.
     */
    public String getHostnameOrIp() {
        // An empty host name counts as missing, the same as null.
        return hostname != null && !hostname.isEmpty() ? hostname : discoveryItem.getHost();
    }

    /**
     * Machines on QEMU or KVM processors are virtual machines that a free usage period may leave unlicensed.
     */
    public boolean hasQemuKvmCpu() {
        // Case-insensitive substring test: "QEMU Virtual CPU version 2.5+" or "Common KVM
        // processor" match, an Intel Xeon name does not, and null entries are skipped.
        return cpus != null && cpus.stream().anyMatch(c -> c != null && (c.toUpperCase().contains("QEMU") || c.toUpperCase().contains("KVM")));
    }

    public boolean isPhysicalWorkstation() {
        // The decision rests on the OS name alone; the processor names play no part.
        return PhysicalUtils.isPhysicalWorkstation(osName);
    }

    public boolean isPhysicalServer() {
        // Any machine not classified as a workstation is a server, so the two tests never
        // disagree.
        return !isPhysicalWorkstation();
    }

    @Override
    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        return PhysicalUtils.getProxyTransporterFromVm(gr, this);
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return PhysicalConstants.HV_TYPE;
    }

    /**
     * A physical machine runs on no host.
     */
    @Override
    public VirtualHost getHost() {
        return null;
    }

    @Override
    public List<Disk> getVirtualDisks() {
        // Returns the entity's own list, so changes made by callers change the machine.
        return disks;
    }

    @Override
    public List<Volume> getVirtualVolumes() {
        // Flattens the volumes of every disk in disk order; disks with 2 and 1 volumes give a list
        // of 3.
        return disks == null ? Collections.emptyList() : disks.stream().flatMap(d -> d.getVolumes().stream()).collect(Collectors.toList());
    }

    @Override
    public List<? extends VmVirtualNic> getVirtualNics() {
        // Addresses are kept as plain strings in ipAddresses, so there are no NIC objects to
        // return.
        return Collections.emptyList();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // The unit type follows the workstation test on the OS name; String.valueOf turns a
        // missing BIOS id into the text "null" instead of failing.
        String type = isPhysicalServer() ? PhysicalConstants.PM_TYPE.PM_SERVER.name() : PhysicalConstants.PM_TYPE.PM_WORKSTATION.name();
        return CollectionUtils.set(new LicensedUnitIdentifier(PhysicalConstants.HV_TYPE, type, String.valueOf(biosGuid), name, InventoryTypeService.toVid(this)));
    }

    /**
     * The plugin knows a machine by its BIOS id.
     */
    @Override
    public String getPluginIdentifier() {
        return biosGuid;
    }

    @Override
    public boolean isWindowsPlatform() {
        // False while type is null, that is before the first discovery.
        return TYPE.WINDOWS == type;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    @Override
    public boolean isReplica() {
        return false;
    }

    @Override
    public boolean isPoweredOn() {
        return POWER_STATE.ON == powerState;
    }

    @Override
    public boolean supportsCbt() {
        return true;
    }

    @Override
    public Collection<String> getStorages() {
        // Disk names stand for the machine's storages; no disks give an empty list.
        return disks == null ? Collections.emptyList() : disks.stream().map(Disk::getName).collect(Collectors.toList());
    }

    @Override
    public Collection<String> getNetworks() {
        // A copy, so callers cannot change the persisted collection through it.
        return ipAddresses == null ? Collections.emptyList() : new ArrayList<>(ipAddresses);
    }

    @Override
    public String getSubType() {
        // WINDOWS gives "WINDOWS", LINUX gives "LINUX", and no type gives null.
        return type == null ? null : type.name();
    }

    @Override
    public String getLastSavepointUuid() {
        Savepoint last = getLastSavepoint();
        return last == null ? null : last.getUuid();
    }

    @Override
    public Savepoint getLastSavepoint() {
        // Null when there are no savepoints; otherwise the newest, by the created-ascending order
        // of the list.
        return savepoints == null || savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
    }

    @Override
    public Hierarchical getParent() {
        // The group ranks above the discovery item; without a group the item is the parent.
        return group != null ? group : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Only an unset or NORMAL-like condition counts as accessible.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Lists only plain columns, none of the lazy associations or collections.
        return "PhysicalMachine{id=" + id + ", name='" + name + "', biosGuid='" + biosGuid + "', hostname='" + hostname + "', osName='" + osName
                + "', osVersion='" + osVersion + "', memorySize=" + memorySize + ", condition=" + condition + '}';
    }
}
