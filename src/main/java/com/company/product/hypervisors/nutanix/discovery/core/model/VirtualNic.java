/*
 * Persists one virtual network interface of a Nutanix VM as a cached JPA entity: its name, uuid,
 * MAC, owning VM, optional network and last update time. Setters return the instance so they can
 * be chained. Parent, accessibility, condition and discovery item all come from the owning VM
 * rather than being stored here, so the VM link must be set before these are read. The NIC is
 * identified outside by its MAC address.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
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

/**
 * Nutanix Interface.
 */
@Entity(name = "NutanixVirtualNic")
@Table(name = "nutanix_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<NutanixDiscoveryItem> {
    /**
     * The database assigns this value through an identity column, so it stays null until the
     * entity has been persisted.
     */
    @Column(name = "Id")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Mac", nullable = false)
    private String mac;

    /**
     * Required link to the owning VM. getParent, isAccessible, getCondition and getDiscoveryItem
     * all read through it, and all but getParent dereference it directly, so a NIC without a VM
     * fails there.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    /**
     * May be null. When it is set, FilterRemoveListOperation.spareParentNetwork keeps this network
     * out of removal whenever this NIC is spared.
     */
    @ManyToOne
    @JoinColumn(name = "NetworkId", nullable = true)
    private Network network;

    /**
     * Mapped through the custom Hibernate type named in the annotation instead of a plain date
     * column.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public VirtualNic setId(final Long id) {
        this.id = id;

        return this;
    }

    @Override
    public String getMac() {
        return mac;
    }

    public VirtualNic setMac(final String mac) {
        this.mac = mac;

        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualNic setName(final String name) {
        this.name = name;

        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualNic setUpdated(final DateTime updated) {
        this.updated = updated;

        return this;
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // Accessibility is never stored on the NIC. It is always the owning VM's value.
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(final Hierarchical.CONDITION condition) {
         // Condition is only ever read from the owning VM, so every call here throws
         // FeatureNotSupportedException.
         throw new FeatureNotSupportedException();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public VirtualNic setUuid(final String uuid) {
        this.uuid = uuid;

        return this;
    }

    public VirtualMachine getInstalledInVm() {
        return installedInVm;
    }

    public VirtualNic setInstalledInVm(final VirtualMachine installedInVm) {
        this.installedInVm = installedInVm;

        return this;
    }

    @Override
    public Network getNetwork() {
        return this.network;
    }

    public VirtualNic setNetwork(final Network network) {
        this.network = network;

        return this;
    }

    @Override
    public String getNicIdentifier() {
        // The MAC is the identifier, so two NICs that report the same MAC get the same identifier.
        return this.getMac();
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return this.installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Prints only id, name, uuid and MAC. The VM, network and update time are left out.
        return "VirtualNic{" +
               "\nid=" + id +
               ",\n name='" + name + '\'' +
               ",\n uuid='" + uuid + '\'' +
               ",\n mac='" + mac + '\'' +
               '}';
    }
}
