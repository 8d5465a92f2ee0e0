/*
 * Persists a failover cluster as a row of hyperv_Clusters, with Lombok generating chained getters
 * and setters for its columns. The cluster points to its discovery item, which is also its parent
 * in the hierarchy. It reports itself accessible unless a non-normal condition has been stored.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;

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
 * A Hyper-V failover cluster of a cluster-type discovery item; its nodes are the HypervHosts that point at it.
 */
@Entity(name = "HypervCluster")
@Table(name = "hyperv_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HypervCluster implements VirtualCluster, DiscoveryItemAware<HypervDiscoveryItem>, HypervContainer {

    /**
     * Assigned by the database on insert, so it stays null until the entity is persisted.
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

    @Basic
    @Column(name = "Fqdn")
    private String fqdn;

    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    /**
     * Joda DateTime values are stored through the PersistentDateTimeAsMillisLong Hibernate type
     * named in the annotation.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Loaded lazily, so the first read of the discovery item may need an open Hibernate session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private HypervDiscoveryItem discoveryItem;


    @Override
    public HypervDiscoveryItem getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A cluster with no stored condition counts as accessible.
        return condition == null || condition.isNormal();
    }

    /**
     * Written by hand with a void return, so Lombok generates no setter of its own here and,
     * unlike the others, this one cannot be chained.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Lists only the cluster's own columns and leaves out the discovery item, so printing it
        // does not load that lazy relation.
        return "HypervCluster{id=" + id + ", name='" + name + "', uuid='" + uuid + "', fqdn='" + fqdn + "', version='" + version + "', condition=" + condition + '}';
    }
}
