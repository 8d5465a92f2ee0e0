/*
 * Persists a Hyper-V server in hyperv_Hosts and exposes it through the shared hypervisor,
 * licensing and tenant interfaces. The connection details it reports (port, account and fallback
 * address) are read from its discovery item, which for a cluster node is reached through the
 * cluster. updateItem copies the discovered fields of another HypervHost into this one.
 * cloneInstance builds a new, unsaved copy tagged with a given master tenant vid.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
 * A Hyper-V server: either the host of a host-type discovery item (discoveryItem set, no cluster) or a node of a
 * failover cluster (cluster set, no discovery item).
 */
@Entity(name = "HypervHost")
@Table(name = "hyperv_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HypervHost implements VirtualHost, DiscoveryItemAware<HypervDiscoveryItem>, CanAssignToTenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * The WMI instance id of the host's Msvm_ComputerSystem.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "BiosGuid")
    private String biosGuid;

    @Basic
    @Column(name = "ServiceTag")
    private String serviceTag;

    @Basic
    @Column(name = "Hostname")
    private String hostname;

    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    @Basic
    @Column(name = "Flags")
    private Long flags;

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
     * Set by cloneInstance and never copied by update, so a refresh through updateItem keeps the
     * tenant.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * With both cluster and discoveryItem null, getConnectionPort, getHostMountCredential and
     * getHostNameOrIp (when there is no hostname) throw NullPointerException.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private HypervCluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private HypervDiscoveryItem discoveryItem;


    /**
     * A cluster node belongs to the discovery item of its cluster.
     */
    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        // Because this method exists, Lombok generates no getter for discoveryItem, so only
        // getParent reads the raw field. Both relations are lazy, so this may load the cluster and
        // then its discovery item.
        return cluster != null ? cluster.getDiscoveryItem() : discoveryItem;
    }

    /**
     * The hostname found at discovery, else the address of the discovery item.
     */
    public String getHostNameOrIp() {
        // An empty hostname counts as missing, the same as null.
        return hostname != null && !hostname.isEmpty() ? hostname : getDiscoveryItem().getHost();
    }

    public HostIdentityInfo getIdentityInfo() {
        // Builds a new identity object on each call from the current field values.
        return new HostIdentityInfo(name, uuid, biosGuid, serviceTag, hostname, version);
    }

    @Override
    public HypervContainer getParent() {
        // Unlike getDiscoveryItem, a cluster node returns its cluster here, so the chain runs
        // host, cluster, discovery item.
        return cluster != null ? cluster : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A host with no stored condition counts as accessible.
        return condition == null || condition.isNormal();
    }

    /**
     * Hand-written with a void return, so Lombok generates no chained setter for it; in update it
     * therefore has to stay last in the chain.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return HypervConstants.HV_TYPE;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // String.valueOf turns a null uuid into the text "null" rather than failing.
        return new LicensedUnitIdentifier(HypervConstants.HV_TYPE, HypervConstants.TYPE.HYPERV_HOST.name(), String.valueOf(uuid), getName(), InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getConnectionPort() {
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        return new String[]{getHostNameOrIp()};
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // A cluster node uses the account of the cluster's discovery item.
        return new HostMountCredential().setUsername(getDiscoveryItem().getUsername()).setPassword(getDiscoveryItem().getPassword());
    }

    /**
     * The clone carries the identity and sizing of the host; its cluster and discovery item are set by the caller.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The clone has a null id, so saving it inserts a new row. added is stamped now, and
        // update then stamps updated and copies the discovered fields.
        HypervHost host = new HypervHost().setMasterTenantVid(masterTenantVid).setAdded(DatetimeUtils.getCurrentDatetime());
        host.update(this);
        return host;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Throws ClassCastException for anything but a HypervHost; id, added, tenant and relations
        // stay as they were.
        update((HypervHost) newItem);
        return this;
    }

    private void update(HypervHost host) {
        // Copies every field as given, nulls included, so a value the new read left empty
        // overwrites the stored one.
        setName(host.getName())
                .setUuid(host.getUuid())
                .setBiosGuid(host.getBiosGuid())
                .setServiceTag(host.getServiceTag())
                .setHostname(host.getHostname())
                .setVersion(host.getVersion())
                .setCoreCount(host.getCoreCount())
                .setSocketCount(host.getSocketCount())
                .setMemorySize(host.getMemorySize())
                .setFlags(host.getFlags())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setCondition(host.getCondition());
    }

    @Override
    public String toString() {
        return "HypervHost{id=" + id + ", name='" + name + "', uuid='" + uuid + "', hostname='" + hostname + "', version='" + version
                + "', coreCount=" + coreCount + ", socketCount=" + socketCount + ", memorySize=" + memorySize + ", condition=" + condition + '}';
    }
}
