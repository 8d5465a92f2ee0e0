/*
 * Maps one row of hyperv_VirtualMachines to a discovered Hyper-V machine and presents it through
 * the product's machine, tenant and transporter contracts. Discovery creates or refreshes a
 * machine through cloneInstance and updateItem, which both run the private update. That method
 * copies the scalar values and stamps updated, leaving relations to the caller. Disks, network
 * cards, the original info and savepoints are owned by the machine and saved or deleted with it.
 * Several Boolean columns are read through accessors that turn null into a fixed default, and the
 * derived answers are computed from the loaded fields on each call.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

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
import javax.persistence.OneToOne;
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
 * A Hyper-V virtual machine of a host, with its disks, network cards, the identity values read from its BIOS and
 * chassis (used to find it again after a move), and its savepoints.
 */
@Entity(name = "HypervVirtualMachine")
@Table(name = "hyperv_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<HypervDiscoveryItem>,
        ProxyTransporterAware, CanAssignToTenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * The WMI instance id (the VM GUID) of the machine's Msvm_ComputerSystem.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "BiosGuid")
    private String biosGuid;

    @Basic
    @Column(name = "BiosSerialNumber")
    private String biosSerialNumber;

    @Basic
    @Column(name = "ChassisAssetTag")
    private String chassisAssetTag;

    @Basic
    @Column(name = "ChassisSerialNumber")
    private String chassisSerialNumber;

    /**
     * Kept as text. supportsCbt parses it as a decimal, and any text that does not parse counts as
     * no change tracking support.
     */
    @Basic
    @Column(name = "HwVersion")
    private String hwVersion;

    @Basic
    @Column(name = "OsType")
    private OS_TYPE osType;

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

    @Basic
    @Column(name = "ConfigLocation")
    private String configLocation;

    @Basic
    @Column(name = "Clustered")
    private Boolean clustered;

    /**
     * Boxed and nullable. isReplica() treats null as not a replica, and update copies that answer,
     * so a copied null becomes false.
     */
    @Basic
    @Column(name = "IsReplica")
    private Boolean isReplica;

    @Basic
    @Column(name = "ReplicationState")
    private REPLICATION_STATE replicationState;

    /**
     * Null counts as supported, because getSupported returns false only for an explicit FALSE.
     */
    @Basic
    @Column(name = "Supported")
    private Boolean supported;

    @Basic
    @Column(name = "CbtEnabled")
    private Boolean cbtEnabled;

    @Basic
    @Column(name = "NativeAppAwareModeSupport")
    private Boolean nativeAppAwareModeSupport;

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
     * cloneInstance sets it from its argument, and update never touches it, so refreshing keeps
     * the tenant the machine was cloned for.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId")
    private HypervHost host;

    /**
     * Owned by the machine: cascade ALL and orphanRemoval save and delete disks with it, and a
     * disk dropped from the list is deleted. The list is lazy, so getStorages loads it on first
     * use.
     */
    @OneToMany(mappedBy = "vm", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VirtualDisk> virtualDisks;

    /**
     * Mapped by the card's installedInVm field, and getNetworks reads each card's network.
     */
    @OneToMany(mappedBy = "installedInVm", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VirtualNic> virtualNics;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "OriginalInfoId")
    private OriginalInfo originalInfo;

    /**
     * Plain strings in a separate table keyed by VirtualMachineId, loaded eagerly with a second
     * select rather than a join.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = HypervConstants.TABLE_IP_ADDRESS, joinColumns = @JoinColumn(name = "VirtualMachineId"))
    @Column(name = "IpAddress")
    private List<String> ipAddresses;

    /**
     * The foreign key lives in the savepoint table. The list is ordered by created ascending,
     * which lets getLastSavepoint take the newest savepoint from the end.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "hypervVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;


    /**
     * Lombok generates no getter of this name when one is declared, so callers always get this
     * primitive answer.
     */
    public boolean getSupported() {
        return !Boolean.FALSE.equals(supported);
    }

    /**
     * Null counts as not clustered, and isClustered delegates here.
     */
    public boolean getClustered() {
        return Boolean.TRUE.equals(clustered);
    }

    @Override
    public boolean isClustered() {
        return getClustered();
    }

    public boolean isNativeAppAwareModeSupport() {
        return Boolean.TRUE.equals(nativeAppAwareModeSupport);
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // Goes through getDiscoveryItem, so host must be set.
        return getDiscoveryItem().getProxyTransporterFromVm(gr);
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return host.getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return HypervConstants.HV_TYPE;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        return Collections.emptyList();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // A machine is licensed through its host: the result holds the host's one identifier, or
        // is empty when host is null.
        return host == null ? Collections.emptySet() : CollectionUtils.set(host.getLicensedUnitIdentifier());
    }

    /**
     * The plugin knows a machine by its instance id.
     */
    @Override
    public String getPluginIdentifier() {
        return uuid;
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
        return Boolean.TRUE.equals(isReplica);
    }

    @Override
    public boolean isPoweredOn() {
        return POWER_STATE.ON == powerState;
    }

    /**
     * Resilient change tracking comes with configuration version 5.0 (50) and later; older machines are tracked
     * by the transporter.
     */
    @Override
    public boolean supportsCbt() {
        try {
            // The version is scaled by ten and rounded: '9.0' becomes 90 and is compared with the
            // threshold. Math.round, rather than a cast, keeps a product slightly below a whole
            // number on that number. Null or unparseable text gives false.
            return hwVersion != null && Math.round(Double.parseDouble(hwVersion) * 10) > HypervConstants.VERSION_RCT_SUPPORTED_AFTER;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public Collection<String> getStorages() {
        // LinkedHashSet keeps the first-seen order and lists each path once, so three disks on two
        // paths give two names.
        Set<String> storages = new LinkedHashSet<>();
        if (virtualDisks != null) {
            virtualDisks.stream().filter(d -> d.getPath() != null).forEach(d -> storages.add(d.getPath().getName()));
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        // Cards without a network are skipped, distinct keeps the first-seen order, and a null
        // list gives an empty result.
        return virtualNics == null ? Collections.emptyList()
                : virtualNics.stream().filter(n -> n.getNetwork() != null).map(n -> n.getNetwork().getName()).distinct().collect(Collectors.toList());
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public String getLastSavepointUuid() {
        Savepoint last = getLastSavepoint();
        return last == null ? null : last.getUuid();
    }

    @Override
    public Savepoint getLastSavepoint() {
        // Null when there are no savepoints; otherwise the last entry, which is the newest given
        // the created ordering.
        return savepoints == null || savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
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

    /**
     * The clone gets the machine's own values; host, disks and network cards are set by the caller.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // added is stamped here and updated is stamped inside update, so a fresh clone has both
        // set to about the same moment.
        VirtualMachine vm = new VirtualMachine().setMasterTenantVid(masterTenantVid).setAdded(DatetimeUtils.getCurrentDatetime());
        vm.update(this);
        return vm;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // newItem must be a VirtualMachine, or the cast throws ClassCastException. Returns this
        // stored item, which now carries the new values.
        update((VirtualMachine) newItem);
        return this;
    }

    private void update(VirtualMachine vm) {
        // Copies through the normalizing accessors, so a null clustered, isReplica or
        // nativeAppAwareModeSupport becomes false and a null supported becomes true, while
        // cbtEnabled is copied as is. Relations, id, added, masterTenantVid and replicationState
        // are not copied.
        setName(vm.getName())
                .setUuid(vm.getUuid())
                .setBiosGuid(vm.getBiosGuid())
                .setBiosSerialNumber(vm.getBiosSerialNumber())
                .setChassisAssetTag(vm.getChassisAssetTag())
                .setChassisSerialNumber(vm.getChassisSerialNumber())
                .setHwVersion(vm.getHwVersion())
                .setOsType(vm.getOsType())
                .setCoreCount(vm.getCoreCount())
                .setMemorySize(vm.getMemorySize())
                .setCapacityKb(vm.getCapacityKb())
                .setAllocatedKb(vm.getAllocatedKb())
                .setPowerState(vm.getPowerState())
                .setConfigLocation(vm.getConfigLocation())
                .setClustered(vm.getClustered())
                .setIsReplica(vm.isReplica())
                .setSupported(vm.getSupported())
                .setCbtEnabled(vm.getCbtEnabled())
                .setNativeAppAwareModeSupport(vm.isNativeAppAwareModeSupport())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // setCondition returns void rather than this, so it cannot join the chain above.
        setCondition(vm.getCondition());
    }

    @Override
    public String toString() {
        // Prints only scalar columns, so no lazy relation is loaded.
        return "HypervVirtualMachine{id=" + id + ", name='" + name + "', uuid='" + uuid + "', powerState=" + powerState + ", condition=" + condition + '}';
    }
}
