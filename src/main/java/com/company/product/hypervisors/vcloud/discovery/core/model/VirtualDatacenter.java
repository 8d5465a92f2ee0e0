/*
 * Persists one virtual datacenter as a cached JPA entity and places it in the inventory tree under
 * its organization. It links directly to its discovery item and to the vCenter that backs it, so
 * Lombok's getters satisfy both DiscoveryItemAware and VirtualCenterAware. Networks and storage
 * profiles point back to it through usedInVdc, and machines through vdc. It keeps no collection of
 * them, so those links are set and cleared from the child side.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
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
 * A virtual datacenter of an organization, backed by a resource pool of one vCenter.
 */
@Entity(name = "VcloudVirtualDatacenter")
@Table(name = "vcloud_VirtualDatacenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDatacenter implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem>,
        VirtualCenterAware {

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
     * Read together with virtualCenter, since the pool belongs to that vCenter.
     */
    @Basic
    @Column(name = "ResourcePoolMorId")
    private String resourcePoolMorId;

    /**
     * Stored by ordinal under the JPA default, so reordering CONDITION changes what stored rows
     * mean.
     */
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
    private VcloudDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OrganizationId")
    private Organization organization;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId")
    private VirtualCenter virtualCenter;


    @Override
    public Hierarchical getParent() {
        return organization;
    }

    @Override
    public boolean isAccessible() {
        // An unset condition counts as accessible, as for the other datacenter children.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
