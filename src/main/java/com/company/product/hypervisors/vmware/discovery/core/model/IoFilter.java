/*
 * Holds one I/O filter's identity and release details as a cached JPA row with no behavior of its
 * own. It is tied to its cluster by a lazy ClusterId link, and Lombok's chained setters let it be
 * built in one expression.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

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

/**
 * An I/O filter installed on a cluster.
 */
@Entity(name = "VmwareIoFilter")
@Table(name = "vmware_IoFilters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class IoFilter {

    /**
     * IDENTITY lets the database assign the key on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "FilterId")
    private String filterId;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Vendor")
    private String vendor;

    @Basic
    @Column(name = "Version")
    private String version;

    /**
     * Lazy: reading it returns a proxy that needs an open session to load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private Cluster cluster;
}
