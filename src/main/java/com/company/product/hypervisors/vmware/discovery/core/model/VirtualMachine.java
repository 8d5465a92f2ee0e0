/*
 * Maps one discovered VMware machine or template to a table row. It links the row to its host,
 * cluster, folder, resource pool, datacenter and config datastore, and owns its disks, network
 * cards, fault tolerance and original info, IP addresses and savepoints through cascading
 * relations. Lombok writes the chained accessors, while the hand-written methods turn nullable
 * flags into primitive answers and serve the hypervisor interfaces. The discovery item is reached
 * through the datacenter, so that link must be set before getDiscoveryItem or
 * getProxyTransporterFromVm is called. Storage and network names are worked out on demand from the
 * disks and cards, not stored.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual machine or template of a host, with its disks, network cards, tags and savepoints.
 */
@Entity(name = "VmwareVirtualMachine")
@Table(name = "vmware_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<VmwareDiscoveryItem>, DatacenterAware,
        ProxyTransporterAware, ItemMonitorable {

    /**
     * Generated by the database on insert, so it stays null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Managed object id on the server; getPluginIdentifier hands it out as the key the plugin
     * uses.
     */
    @Basic
    @Column(name = "MorId")
    private String morId;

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
     * Nullable; getVmTemplate and the type filter both treat null as a regular machine.
     */
    @Basic
    @Column(name = "IsTemplate")
    private Boolean isTemplate;

    @Basic
    @Column(name = "IsReplica")
    private Boolean isReplica;

    /**
     * Besides the Lombok accessors, isRealtimeReplicationReplica and setRealtimeReplicationReplica
     * below read and write this field under names without the prefix.
     */
    @Basic
    @Column(name = "RealtimeReplicationReplica")
    private Boolean isRealtimeReplicationReplica;

    @Basic
    @Column(name = "RealtimeReplicationSupported")
    private Boolean realtimeReplicationSupported;

    @Basic
    @Column(name = "RealtimeSessionId")
    private String realtimeSessionId;

    @Basic
    @Column(name = "ReplicationState")
    private REPLICATION_STATE replicationState;

    /**
     * Nullable; getSupported reads null as supported, and only an explicit false means not
     * supported.
     */
    @Basic
    @Column(name = "Supported")
    private Boolean supported;

    @Basic
    @Column(name = "NotSupportedReason")
    private NOT_SUPPORTED_REASON notSupportedReason;

    @Basic
    @Column(name = "CbtEnabled")
    private Boolean cbtEnabled;

    @Basic
    @Column(name = "VmPath")
    private String vmPath;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EsxHostId")
    private EsxHost host;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId")
    private Folder folder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ResourcePoolId")
    private ResourcePool resourcePool;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId")
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ConfigLocationId")
    private Datastore configLocation;

    /**
     * Owned by the disks' vm field; with orphan removal, a disk taken out of this list is deleted,
     * and all disks are deleted with the machine.
     */
    @OneToMany(mappedBy = "vm", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VirtualDisk> virtualDisks;

    @OneToMany(mappedBy = "vm", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VirtualNic> virtualNics;

    /**
     * Tags are shared rows linked through the join table; with no cascade, removing a machine
     * drops only its links, never the tags.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_VirtualMachineTags", joinColumns = @JoinColumn(name = "VirtualMachineId"), inverseJoinColumns = @JoinColumn(name = "TagId"))
    private List<Tag> tags;

    /**
     * Loaded with the machine and deleted with it, or when another object replaces it.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "OriginalInfoId")
    private OriginalInfo originalInfo;

    /**
     * Also owned with orphan removal, so replacing the object deletes the old row;
     * updateFaultToleranceInfo edits the present one in place to avoid that.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "FaultToleranceInfoId")
    private FaultToleranceConfigInfo faultToleranceConfigInfo;

    /**
     * Plain strings in their own table, loaded eagerly by a separate select rather than a join.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "vmware_IpAddress", joinColumns = @JoinColumn(name = "VirtualMachineId"))
    @Column(name = "IpAddress")
    private List<String> ipAddresses;

    /**
     * The foreign key sits in the savepoint table; ordering by creation time, oldest first, is
     * what lets getLastSavepoint take the last element as the newest.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VmwareVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    /**
     * Why a machine cannot be protected.
     */
    public enum NOT_SUPPORTED_REASON {
        VERSION_NOT_SUPPORT_FT,
        LU_NOT_SUPPORT_FT
    }

    /**
     * Which machines a listing keeps: machines, templates or both.
     */
    public enum VM_TYPE_FILTER {
        VM, TEMPLATE, ALL;

        /**
         * ALL keeps everything; otherwise the filter's wish for a template must match the flag.
         * Example: with isTemplate null, VM gives (false == false), so the machine passes VM and
         * fails TEMPLATE.
         */
        public boolean accepts(VirtualMachine vm) {
            return this == ALL || (this == TEMPLATE) == vm.getVmTemplate();
        }
    }

    /**
     * Null counts as false, so a machine whose flag was never set is not a template.
     */
    public boolean getVmTemplate() {
        return Boolean.TRUE.equals(isTemplate);
    }

    /**
     * Delegates so the interface name and the getter name always agree.
     */
    @Override
    public boolean isVmTemplate() {
        return getVmTemplate();
    }

    /**
     * Replaces the Lombok getter with a primitive, so callers need no null check; null and true
     * both give true.
     */
    public boolean getSupported() {
        return !Boolean.FALSE.equals(supported);
    }

    public Boolean isRealtimeReplicationReplica() {
        return isRealtimeReplicationReplica;
    }

    public VirtualMachine setRealtimeReplicationReplica(Boolean realtimeReplicationReplica) {
        this.isRealtimeReplicationReplica = realtimeReplicationReplica;
        return this;
    }

    /**
     * Unlike getSupported, null here means not supported.
     */
    public boolean getRealtimeReplicationSupported() {
        return Boolean.TRUE.equals(realtimeReplicationSupported);
    }

    /**
     * Replaces the stored fault tolerance, or drops it when null is given.
     */
    public VirtualMachine updateFaultToleranceInfo(FaultToleranceConfigInfo faultToleranceConfigInfo) {
        // When either side is null the reference is simply swapped, which also drops the stored
        // info when null is given. When both exist, the new values are copied into the stored
        // object so it keeps its identity and row, and orphan removal does not delete it and
        // insert a copy.
        if (faultToleranceConfigInfo == null || this.faultToleranceConfigInfo == null) {
            this.faultToleranceConfigInfo = faultToleranceConfigInfo;
        } else {
            this.faultToleranceConfigInfo.setRole(faultToleranceConfigInfo.getRole())
                    .setInstanceUuid(faultToleranceConfigInfo.getInstanceUuid())
                    .setInstanceUuids(faultToleranceConfigInfo.getInstanceUuids());
        }
        return this;
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        return getDiscoveryItem().getProxyTransporterFromVm(gr);
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // Precondition: datacenter is set. The item comes from the datacenter, and
        // getProxyTransporterFromVm goes through here as well.
        return datacenter.getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return VmwareConstants.HV_TYPE;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        return Collections.emptyList();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // The machine's licensed unit is its host's; a machine with no host yields an empty set.
        return host == null ? Collections.emptySet() : CollectionUtils.set(host.getLicensedUnitIdentifier());
    }

    /**
     * The plugin knows a machine by its managed object id.
     */
    @Override
    public String getPluginIdentifier() {
        return morId;
    }

    @Override
    public boolean isWindowsPlatform() {
        return OS_TYPE.WINDOWS == osType;
    }

    /**
     * Written out because the interface wants a void setter while Lombok's chained setters return
     * this; a method of that name keeps Lombok from making one.
     */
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

    @Override
    public boolean supportsCbt() {
        return true;
    }

    @Override
    public Collection<String> getStorages() {
        // Keeps first-seen order without duplicates: disks on ds1, ds2, ds1 give [ds1, ds2]. Disks
        // with no datastore are skipped, and no disks give an empty set.
        Set<String> storages = new LinkedHashSet<>();
        if (virtualDisks != null) {
            virtualDisks.stream().filter(d -> d.getDatastore() != null).forEach(d -> storages.add(d.getDatastore().getName()));
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        // Same rule as getStorages but as a list, with distinct keeping the first-seen order;
        // cards with no network are skipped.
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
        // A null or empty list gives null, which getLastSavepointUuid passes on as a null uuid.
        return savepoints == null || savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
    }

    @Override
    public Hierarchical getParent() {
        // Parent order is resource pool first, then folder, then host; null only when all three
        // are.
        return resourcePool != null ? resourcePool : folder != null ? folder : host;
    }

    @Override
    public boolean isAccessible() {
        // A machine with no condition recorded counts as accessible.
        return condition == null || condition.isNormal();
    }

    /**
     * Void for the same reason as setReplicationState.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
