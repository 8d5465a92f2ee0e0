/*
 * Persistent Nutanix network row tied to one discovery item, which is also its parent in the
 * hierarchy. Whether it is accessible depends only on its own condition. toString prints only its
 * own identifying fields.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;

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
 * An AHV network of a discovery item, with its VLAN.
 */
@Entity(name = "NutanixNetwork")
@Table(name = "nutanix_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Network implements Net, Hierarchical, DiscoveryItemAware<NutanixDiscoveryItem> {

    /**
     * The database fills this on insert as an identity column, so it is null until the entity is
     * persisted.
     */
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
     * A nullable wrapper; when no VLAN was recorded, toString prints the text "null".
     */
    @Basic
    @Column(name = "VlanId")
    private Integer vlanId;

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
     * Loaded lazily; getParent returns this same reference, so the network sits directly under its
     * discovery item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private NutanixDiscoveryItem discoveryItem;


    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A null condition counts as accessible. Otherwise the condition decides, and the
        // discovery item's own state is not consulted, unlike in NutanixCluster.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Leaves out the discovery item, so printing never touches the lazy association.
        return "NutanixNetwork{id=" + id + ", name='" + name + "', uuid='" + uuid + "', vlanId=" + vlanId + ", condition=" + condition + '}';
    }
}
