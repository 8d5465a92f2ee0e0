/*
 * Persistent record of an ESXi host behind a vCloud Director, found by discovery and stored in
 * vcloud_Hosts. Much of its behaviour is borrowed from the owning VirtualCenter: the discovery
 * item, the connection port and the mount credentials all come from it. getLicensedUnitIdentifier
 * builds the key a license counts this host under. The key combines the vCloud hypervisor type,
 * the VCLOUD_HOST type name, the uuid, the name and the inventory vid. Health follows condition: a
 * null or normal value means accessible.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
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
 * An ESXi host of a vCenter behind a vCloud Director, with its processors and memory as vCloud reports them.
 */
@Entity(name = "VcloudHost")
@Table(name = "vcloud_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Host implements VirtualHost, DiscoveryItemAware<VcloudDiscoveryItem>, VirtualCenterAware {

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
    @Column(name = "MorId")
    private String morId;

    @Basic
    @Column(name = "Hostname")
    private String hostname;

    /**
     * All addresses are kept as a single string column; getAddresses does not use it.
     */
    @Basic
    @Column(name = "Ipaddresses")
    private String ipaddresses;

    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    /**
     * Threads are stored as a Short, unlike the Integer socket and core counts.
     */
    @Basic
    @Column(name = "ThreadCount")
    private Short threadCount;

    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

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
     * Lazily loaded owner that several methods below read through, so it must be set for them to
     * work.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId")
    private VirtualCenter virtualCenter;


    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        // The host has no discovery item column, so the item comes from its vCenter.
        return virtualCenter.getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return VcloudConstants.HV_TYPE;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // String.valueOf turns a null uuid into the text "null" instead of failing. The vid comes
        // from InventoryTypeService.toVid for this entity.
        return new LicensedUnitIdentifier(VcloudConstants.HV_TYPE, VcloudConstants.TYPE.VCLOUD_HOST.name(), String.valueOf(uuid), getName(),
                InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getConnectionPort() {
        // The port comes from the vCenter, since the host has no port column of its own.
        return virtualCenter.getPort();
    }

    @Override
    public String[] getAddresses() {
        // The result always has one element: the hostname, or the name when no hostname is stored.
        return new String[]{hostname != null ? hostname : name};
    }

    /**
     * The host is reached through its vCenter, so the vCenter account is the one to use.
     */
    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential().setUsername(virtualCenter.getUsername()).setPassword(virtualCenter.getPassword());
    }

    @Override
    public Hierarchical getParent() {
        return virtualCenter;
    }

    @Override
    public boolean isAccessible() {
        // A null or normal condition means accessible; any other value means not.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
