/*
 * Persistent Nutanix cluster row under one discovery item, and the virtual host that licensing and
 * connections see for its machines. Port, address and credentials are not stored here; they are
 * read through from the discovery item on each call. Accessibility needs both the cluster's
 * condition and the item's state to be normal. The licensed unit identifier is rebuilt on every
 * call from the hypervisor type, the cluster type name, the uuid, the name and the inventory id.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;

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
 * A Nutanix cluster of a discovery item. Licensing counts the cluster as the host of its machines, with the sockets
 * and cores of all its nodes.
 */
@Entity(name = "NutanixCluster")
@Table(name = "nutanix_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NutanixCluster implements VirtualHost, DiscoveryItemAware<NutanixDiscoveryItem> {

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

    @Basic
    @Column(name = "Version")
    private String version;

    /**
     * Nullable; the refresh calls ClusterService.updateSocketAndCoreCountForCluster on each
     * cluster after the hosts of that pass are stored.
     */
    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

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
    private NutanixDiscoveryItem discoveryItem;


    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Both parts must hold, and each treats null as fine. A NORMAL cluster whose discovery
        // item has an ERROR state is still inaccessible, because the item's getCondition maps
        // ERROR to INACCESSIBLE.
        return (condition == null || condition.isNormal()) && (discoveryItem == null || discoveryItem.isAccessible());
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return NutanixConstants.HV_TYPE;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // String.valueOf turns a null uuid into the text "null" instead of throwing, and a new
        // identifier object is built on each call.
        return new LicensedUnitIdentifier(NutanixConstants.HV_TYPE, NutanixConstants.TYPE.NUTANIX_CLUSTER.name(), String.valueOf(uuid), getName(), InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getConnectionPort() {
        // Reads through to the discovery item, so one must be set: with a null discoveryItem, this
        // method and the next two throw NullPointerException.
        return discoveryItem.getPort();
    }

    @Override
    public String[] getAddresses() {
        return new String[]{discoveryItem.getHost()};
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // Built fresh on each call from the item's current username and password, so an edit of
        // the item shows up here at once.
        return new HostMountCredential().setUsername(discoveryItem.getUsername()).setPassword(discoveryItem.getPassword());
    }

    @Override
    public String toString() {
        return "NutanixCluster{id=" + id + ", name='" + name + "', uuid='" + uuid + "', version='" + version + "', socketCount=" + socketCount
                + ", coreCount=" + coreCount + ", condition=" + condition + '}';
    }
}
