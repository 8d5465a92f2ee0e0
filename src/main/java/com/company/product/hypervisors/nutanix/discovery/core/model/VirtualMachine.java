/*
 * Persistent Nutanix AHV virtual machine under a cluster. It owns its disks, network cards,
 * original info and savepoints, which are cascaded with orphan removal, and keeps its IP addresses
 * in a table of their own. The cluster is the pivot: it is returned as both host and parent, it
 * supplies the discovery item and through it the proxy transporter, and it provides the single
 * licensed unit. Storage and network names are collected from the disks and cards. Nullable flags
 * are read with defaults: supported unless FALSE, and a replica only when TRUE.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.Volume;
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
 * A Nutanix AHV virtual machine of a cluster, with its disks, network cards and savepoints. Licensing counts it
 * under its cluster.
 */
@Entity(name = "NutanixVirtualMachine")
@Table(name = "nutanix_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<NutanixDiscoveryItem>,
        ProxyTransporterAware {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * The BIOS uuid the guest sees; the transporter finds its own machine by it.
     */
    @Basic
    @Column(name = "BiosUuid")
    private String biosUuid;

    @Basic
    @Column(name = "OsType")
    private OS_TYPE osType;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    /**
     * Disk totals in kilobytes, held on the machine alongside the per-disk sizes in VirtualDisk.
     */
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
    @Column(name = "IsReplica")
    private Boolean isReplica;

    @Basic
    @Column(name = "ReplicationState")
    private REPLICATION_STATE replicationState;

    @Basic
    @Column(name = "Supported")
    private Boolean supported;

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

    /**
     * getDiscoveryItem and getProxyTransporterFromVm need this to be set; only
     * getLicensedUnitIdentifiers checks it for null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private NutanixCluster cluster;

    /**
     * The node the machine runs on; null while it is off.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId")
    private NutanixHost nutanixHost;

    @OneToMany(mappedBy = "vm", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VirtualDisk> virtualDisks;

    @OneToMany(mappedBy = "installedInVm", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VirtualNic> virtualNics;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "OriginalInfoId")
    private OriginalInfo originalInfo;

    /**
     * Loaded eagerly by a separate select; getPrimaryIpAddress takes the first entry in the order
     * this list holds.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "nutanix_IpAddress", joinColumns = @JoinColumn(name = "VirtualMachineId"))
    @Column(name = "IpAddress")
    private List<String> ipAddresses;

    /**
     * Ordered by creation time ascending, so the last element is the newest savepoint.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "nutanixVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;


    public boolean getSupported() {
        // An unset value counts as supported; only FALSE marks the machine unsupported.
        return !Boolean.FALSE.equals(supported);
    }

    /**
     * The cluster stands for the host of the machine.
     */
    @Override
    public NutanixCluster getHost() {
        // The same object that getParent returns, typed as NutanixCluster.
        return cluster;
    }

    /**
     * The first address the guest reports, or null.
     */
    public String getPrimaryIpAddress() {
        return ipAddresses == null || ipAddresses.isEmpty() ? null : ipAddresses.get(0);
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // Delegates to the discovery item, so every machine of that item resolves the same proxy
        // transporter.
        return getDiscoveryItem().getProxyTransporterFromVm(gr);
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        // Goes through the cluster, so a call may first load the lazy cluster association.
        return cluster.getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return NutanixConstants.HV_TYPE;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        // AHV machines report no virtual volumes here; the list is always empty.
        return Collections.emptyList();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Returns at most one identifier, the cluster's; a machine without a cluster yields an
        // empty set.
        return cluster == null ? Collections.emptySet() : CollectionUtils.set(cluster.getLicensedUnitIdentifier());
    }

    /**
     * The plugin knows a machine by its uuid.
     */
    @Override
    public String getPluginIdentifier() {
        return uuid;
    }

    @Override
    public boolean isWindowsPlatform() {
        // A null osType counts as not Windows.
        return OS_TYPE.WINDOWS == osType;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    @Override
    public boolean isReplica() {
        // Null counts as not a replica.
        return Boolean.TRUE.equals(isReplica);
    }

    @Override
    public boolean isPoweredOn() {
        return POWER_STATE.ON == powerState;
    }

    /**
     * Changed regions are tracked by the cluster for every AHV machine.
     */
    @Override
    public boolean supportsCbt() {
        return true;
    }

    @Override
    public Collection<String> getStorages() {
        Set<String> storages = new LinkedHashSet<>();
        if (virtualDisks != null) {
            // The LinkedHashSet drops duplicates and keeps the order names are first seen. Disks
            // in containers A, B and A give [A, B], and disks with no container are skipped.
            virtualDisks.stream().filter(d -> d.getStorageContainer() != null).forEach(d -> storages.add(d.getStorageContainer().getName()));
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        // Works the same way for network cards: cards with no network are skipped, and distinct()
        // keeps one name per network in card order.
        return virtualNics == null ? Collections.emptyList()
                : virtualNics.stream().filter(n -> n.getNetwork() != null).map(n -> n.getNetwork().getName()).distinct().collect(Collectors.toList());
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public String getLastSavepointUuid() {
        // Null when there is no savepoint.
        Savepoint last = getLastSavepoint();
        return last == null ? null : last.getUuid();
    }

    @Override
    public Savepoint getLastSavepoint() {
        // With three savepoints this returns index 2, the newest under the ascending order; a null
        // or empty list gives null.
        return savepoints == null || savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
    }

    @Override
    public Hierarchical getParent() {
        return cluster;
    }

    @Override
    public boolean isAccessible() {
        // Only the machine's own condition counts; the cluster's accessibility is not consulted.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Related entities are left out, so printing loads none of the lazy associations.
        return "NutanixVirtualMachine{id=" + id + ", name='" + name + "', uuid='" + uuid + "', powerState=" + powerState + ", condition=" + condition + '}';
    }
}
