/*
 * Maps a transporter's deployment record to the Hyper-V hosts it serves, as a JPA entity with
 * field access and a read-write second-level cache. The hosts are a lazily loaded many-to-many
 * through a join table of deployment-info ids and host ids. addHypervHost keeps the list free of
 * hosts with the same id, while setHypervHosts replaces the list as given.
 */
package com.company.product.hypervisors.hyperv.transporter.core.model;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The Hyper-V hosts a transporter was installed on (several when it runs on a node of a cluster and serves its
 * other nodes).
 */
@Entity(name = "HypervDeploymentInfo")
@Table(name = HypervConstants.TABLE_RNODES_DEPLOYMENT_INFO)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervDeploymentInfo {

    /**
     * Generated by the database on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazily loaded, so the list must be read while its Hibernate session is open. It starts empty
     * so addHypervHost works on a new entity.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = HypervConstants.TABLE_RNODES_DEPLOYMENT_INFO_HOSTS, joinColumns = @JoinColumn(name = "DeploymentInfoId"),
            inverseJoinColumns = @JoinColumn(name = "HostId"))
    private List<HypervHost> hypervHosts = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public List<HypervHost> getHypervHosts() {
        return hypervHosts;
    }

    public HypervDeploymentInfo setHypervHosts(List<HypervHost> hypervHosts) {
        this.hypervHosts = hypervHosts;
        return this;
    }

    /**
     * Adds the host unless it is listed already.
     */
    public HypervDeploymentInfo addHypervHost(HypervHost host) {
        // Only ids are compared. A null host is ignored, and a host whose id is null never
        // matches, so an unsaved host is added every time it is passed. Example: for a list with
        // ids 5 and 7, adding a host with id 7 changes nothing.
        if (host != null && hypervHosts.stream().noneMatch(h -> h.getId() != null && h.getId().equals(host.getId()))) {
            hypervHosts.add(host);
        }
        return this;
    }
}
