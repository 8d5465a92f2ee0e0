/*
 * Maps one network card of a vCloud machine to the vcloud_VirtualNics table, with lazy links to
 * its vApp network and to the machine that holds it. The machine is both its parent in the
 * hierarchy and the way it reaches its discovery item. Lombok generates chained getters and
 * setters for every field except setCondition, which is written out. The condition field decides
 * whether the card counts as accessible.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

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
 * A network card of a vCloud virtual machine, known by its MAC address.
 */
@Entity(name = "VcloudVirtualNic")
@Table(name = "vcloud_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Null until the database assigns the identity value on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Mac")
    private String mac;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    /**
     * Read and written through the named Hibernate user type, not the default mapping of DateTime.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Lazy, so the network is loaded on first access, which needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NetworkId")
    private VappNetwork network;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId")
    private VirtualMachine installedInVm;


    /**
     * A card is known by its MAC address.
     */
    @Override
    public String getNicIdentifier() {
        return mac;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        // Goes through the machine, so a card with no machine throws NullPointerException here.
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // A card with no condition yet counts as accessible; otherwise only a condition whose
        // isNormal is true does.
        return condition == null || condition.isNormal();
    }

    /**
     * Lombok generates no setter where one is already written, so this void version is the only
     * setCondition.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
