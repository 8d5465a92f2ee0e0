/*
 * Maps a host row with lazy links to its cluster, folder, datacenter and vCenter and lazy
 * many-to-many lists of its datastores and networks. The identity columns move in and out together
 * as one EsxIdentityInfo value. The discovery item, and through it the connection port and mount
 * credentials, is always reached via the datacenter, so most methods need one linked.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

import java.util.List;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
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
 * An ESXi host of a datacenter, in a cluster or standalone; the identity columns are what tells it apart when it moves between discovery items.
 */
@Entity(name = "VmwareEsxHost")
@Table(name = "vmware_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class EsxHost implements VirtualHost, DiscoveryItemAware<VmwareDiscoveryItem>, DatacenterAware, ItemMonitorable {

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

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Hostname")
    private String hostname;

    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "ApiVersion")
    private String apiVersion;

    @Basic
    @Column(name = "ServiceTag")
    private String serviceTag;

    @Basic
    @Column(name = "OemSpecificInfo")
    private String oemSpecificInfo;

    @Basic
    @Column(name = "SslThumbprint")
    private String sslThumbprint;

    @Basic
    @Column(name = "AssetTag")
    private String assetTag;

    @Basic
    @Column(name = "ManagementAddress")
    private String managementAddress;

    /**
     * Boxed, so socket and core counts and memory size may be null when not read.
     */
    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    /**
     * Added and Updated persist as millisecond counts in long columns through the named Hibernate
     * type.
     */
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
    @JoinColumn(name = "ClusterId")
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId")
    private Folder folder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId")
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcHostId")
    private VirtualCenter virtualCenter;

    /**
     * Both lists live in join tables and load lazily, needing an open session on first access.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_HostDatastores", joinColumns = @JoinColumn(name = "EsxHostId"), inverseJoinColumns = @JoinColumn(name = "DatastoreId"))
    private List<Datastore> datastores;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_HostNetworks", joinColumns = @JoinColumn(name = "EsxHostId"), inverseJoinColumns = @JoinColumn(name = "NetworkId"))
    private List<Network> networks;


    /**
     * The identity read from the host at its last discovery.
     */
    public EsxIdentityInfo getIdentityInfo() {
        // Builds a new value on each call from the current columns, so changing the result does
        // not change the host.
        return new EsxIdentityInfo(name, morId, uuid, serviceTag, oemSpecificInfo, sslThumbprint, assetTag, managementAddress,
                version, apiVersion, hostname);
    }

    public EsxHost setIdentityInfo(EsxIdentityInfo identityInfo) {
        // Copies only eight of the attributes; name, morId and uuid are left as they are, so those
        // change only through their own setters.
        serviceTag = identityInfo.getServiceTag();
        oemSpecificInfo = identityInfo.getOemSpecificInfo();
        sslThumbprint = identityInfo.getSslThumbprint();
        assetTag = identityInfo.getAssetTag();
        managementAddress = identityInfo.getManagementAddress();
        version = identityInfo.getVersion();
        apiVersion = identityInfo.getApiVersion();
        hostname = identityInfo.getHostname();
        // Returns the host so calls chain like the Lombok setters.
        return this;
    }

    /**
     * A host outside any vCenter, added directly.
     */
    public boolean isStandalone() {
        // Standalone is decided only by the missing vCenter link.
        return virtualCenter == null;
    }

    public boolean isSameDiscoveryItem(VmwareDiscoveryItem di) {
        // Compares discovery items by id and answers false when di is null or the host has no
        // discovery item; the host needs a datacenter, since getDiscoveryItem reads through it.
        return di != null && getDiscoveryItem() != null && di.getId().equals(getDiscoveryItem().getId());
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return datacenter.getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return VmwareConstants.HV_TYPE;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // String.valueOf turns a null uuid into the text "null" rather than failing, so an unread
        // host still yields an identifier.
        return new LicensedUnitIdentifier(VmwareConstants.HV_TYPE, VmwareConstants.TYPE.VMWARE_ESX.name(), String.valueOf(uuid), getName(),
                InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getConnectionPort() {
        // Takes the port from the discovery item, not from the host itself.
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        // Always one address: the hostname, or the display name when no hostname was read.
        return new String[]{hostname != null ? hostname : name};
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // Builds new credentials from the discovery item's username and password on every call.
        return new HostMountCredential().setUsername(getDiscoveryItem().getUsername()).setPassword(getDiscoveryItem().getPassword());
    }

    @Override
    public Hierarchical getParent() {
        // Example: a host in a cluster reports the cluster even when a folder is also set; with
        // neither it reports the datacenter.
        return cluster != null ? cluster : folder != null ? folder : datacenter;
    }

    @Override
    public boolean isAccessible() {
        // A null condition counts as accessible.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
