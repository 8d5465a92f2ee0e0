/*
 * Maps a Nutanix host row in nutanix_Hosts to a Hibernate entity held in the second-level cache,
 * and presents it through the VirtualHost and DiscoveryItemAware interfaces. Hardware counts,
 * memory, version, hostname and condition are plain columns set through chained setters. The
 * connection port, credentials and discovery item are not stored on the host; they are read on
 * demand through the owning cluster. The accessibility and discovery-item lookups depend on the
 * cluster association, so it must be set before those methods are called.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.ObjectUtils;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "nutanix_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixHost implements VirtualHost, DiscoveryItemAware<NutanixDiscoveryItem> {
    /**
     * These are property paths for query criteria, not database column names; for example
     * "hypervisorType" matches the field, not the HypervisorType column. COLUMN_DI goes from a
     * host through its cluster to the discovery item, so a query can filter hosts by discovery
     * item.
     */
    public static final String COLUMN_DI = "cluster.discoveryItem";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_HOSTNAME = "hostname";
    public static final String COLUMN_HYPERVISOR_TYPE = "hypervisorType";

    /**
     * The database generates this key on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The owning cluster, loaded lazily. getDiscoveryItem and the port and credential methods
     * built on it dereference this field, so they throw NullPointerException while it is null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    private NutanixCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "HypervisorType", nullable = false)
    private String hypervisorType;

    @Basic
    @Column(name = "MaintenanceMode", nullable = false)
    private Boolean maintenanceMode;

    @Basic
    @Column(name = "Hostname", nullable = false)
    private String hostname;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    @Basic
    @Column(name = "Version", nullable = false)
    private String version;

    /**
     * Both timestamps use the custom Hibernate type named here rather than a default date mapping.
     * Unlike the other columns, they may be null.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public NutanixHost setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public NutanixHost setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public NutanixHost setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public NutanixHost setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return ObjectUtils.firstNonNull(cluster);
    }

    /**
     * A host is accessible only if its own condition is normal and its parent also reports
     * accessible, so the check continues up the hierarchy. A null condition throws
     * NullPointerException.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    /**
     * Builds a new licensing identifier on each call from the Nutanix hypervisor type, the host
     * type name, the UUID, the display name and the inventory id from InventoryTypeService.toVid.
     * String.valueOf turns a null UUID into the text "null" instead of failing.
     */
    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        return new LicensedUnitIdentifier(CommonConstants.HvType.NUTANIX, NutanixConstants.TYPE.NUTANIX_HOST.name(), String.valueOf(uuid), getName(), InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    public NutanixHost setSocketCount(Integer socketCount) {
        this.socketCount = socketCount;
        return this;
    }

    /**
     * Delegates to the cluster, which may load the lazy association. A null cluster throws
     * NullPointerException.
     */
    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return cluster.getDiscoveryItem();
    }

    public NutanixCluster getCluster() {
        return cluster;
    }

    public NutanixHost setCluster(NutanixCluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public NutanixHost setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * The port comes from the discovery item reached through the cluster, not from a host column.
     */
    @Override
    public Integer getConnectionPort() {
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        return new String[]{getHostNameOrIp()};
    }

    /**
     * Creates a new credential object on each call and copies the username and password from the
     * discovery item. getDiscoveryItem is resolved twice, once for each field.
     */
    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential().setUsername(getDiscoveryItem().getUsername()).setPassword(getDiscoveryItem().getPassword());
    }

    public NutanixHost setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public NutanixHost setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    public NutanixHost setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public NutanixHost setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Parses the hardware version from the version string with NutanixUtils.extractHwVersion; it
     * is not stored separately.
     */
    public Long getHwVersion() {
        return NutanixUtils.extractHwVersion(version);
    }

    /**
     * Returns the hostname column as it is, with no IP lookup or fallback.
     */
    public String getHostNameOrIp() {
        return hostname;
    }

    public String getHypervisorType() {
        return hypervisorType;
    }

    public Boolean getMaintenanceMode() {
        return maintenanceMode;
    }

    public NutanixHost setMaintenanceMode(Boolean maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
        return this;
    }

    public NutanixHost setHypervisorType(String hypervisorType) {
        this.hypervisorType = hypervisorType;
        return this;
    }

    /**
     * Leaves out the cluster and the timestamps, so logging a host does not touch the lazy cluster
     * association.
     */
    @Override
    public String toString() {
        return "NutanixHost{" +
                "\nid=" + id +
                ",\n name='" + name + '\'' +
                ",\n uuid='" + uuid + '\'' +
                ",\n hypervisorType='" + hypervisorType + '\'' +
                ",\n maintenanceMode='" + maintenanceMode + '\'' +
                ",\n hostname='" + hostname + '\'' +
                ",\n condition=" + condition +
                ",\n coreCount=" + coreCount +
                ",\n socketCount=" + socketCount +
                ",\n memorySize=" + memorySize +
                ",\n version='" + version + '\'' +
                '}';
    }
}
