/*
 * Maps a vCenter to a cached JPA row placed directly under its discovery item, whose Lombok getter
 * also satisfies DiscoveryItemAware. Unlike the other inventory entities, it overrides
 * getCondition so that a missing condition reads as NORMAL, in agreement with isAccessible.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
 * The vCenter a discovery item reaches, known by its instance UUID.
 */
@Entity(name = "VmwareVirtualCenter")
@Table(name = "vmware_VcHosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualCenter implements Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "InstanceUuid")
    private String instanceUuid;

    /**
     * Both version fields are free-form strings; nothing here parses or compares them.
     */
    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "ApiVersion")
    private String apiVersion;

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
    @JoinColumn(name = "DiscoveryItemId")
    private VmwareDiscoveryItem discoveryItem;


    @Override
    public Hierarchical getParent() {
        // The vCenter is a direct child of the discovery item. Folders at the vCenter root, having
        // neither a parent folder nor a datacenter, get this entity back from Folder.getParent.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return condition == null || condition.isNormal();
    }

    /**
     * A vCenter whose condition no check has set is normal, as for {@link #isAccessible()}.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        // Field access means Hibernate reads the field and not this getter. A null condition
        // therefore stays null in the table while every caller of the getter sees NORMAL.
        return condition == null ? Hierarchical.CONDITION.NORMAL : condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Hand-written, so it returns void and Lombok generates no chained setter for it.
        this.condition = condition;
    }
}
