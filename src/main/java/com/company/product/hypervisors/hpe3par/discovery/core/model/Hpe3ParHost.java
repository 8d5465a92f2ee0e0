/*
 * Maps one host record read from a 3PAR array into the hpe3par_Hosts table, owned by a discovery
 * item. Lombok generates getters and chained setters, and the refresh operation uses these to
 * build a new row for each host on every refresh.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.model;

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
 * A host defined on a 3PAR array, with the WWNs and iSCSI names of its paths as comma separated
 * lists.
 */
@Entity(name = "hpe3par_Hosts")
@Table(name = "hpe3par_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Hpe3ParHost {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The host's id on the array, kept apart from the database id in Id.
     */
    @Basic
    @Column(name = "HostId", nullable = false)
    private Integer hostId;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Empty rather than null when the host has no paths, because refresh joins an empty list.
     * iscsiNames follows the same rule.
     */
    @Basic
    @Column(name = "Wwns", length = 4096)
    private String wwns;

    @Basic
    @Column(name = "IscsiNames", length = 4096)
    private String iscsiNames;

    /**
     * Lazy and required. Refresh deletes rows by this discovery item before saving the new ones.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Hpe3ParDiscoveryItem discoveryItem;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
