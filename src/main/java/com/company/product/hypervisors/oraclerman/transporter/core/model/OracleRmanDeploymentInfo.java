/*
 * Stores the link from one deployment info row to many Oracle RMAN discovery items through a join
 * table, with field access and a read-write second-level cache. The item list loads lazily and is
 * matched by id, not by equals. Adding skips null and any item whose id is already listed;
 * removing drops every listed item with the same id.
 */
package com.company.product.hypervisors.oraclerman.transporter.core.model;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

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
 * The Oracle database hosts a transporter serves (the transporter runs on the database host).
 */
@Entity(name = "OracleRmanDeploymentInfo")
@Table(name = OracleRmanConstants.TABLE_RNODES_DEPLOYMENT_INFO)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDeploymentInfo {

    /**
     * Null until the database assigns it on insert, since the identity strategy is used.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = OracleRmanConstants.TABLE_RNODES_DEPLOYMENT_INFO_DISCOVERY_ITEM, joinColumns = @JoinColumn(name = "DeploymentInfoId"),
            inverseJoinColumns = @JoinColumn(name = "DiscoveryItemId"))
    private List<OracleRmanDiscoveryItem> discoveryItems = new ArrayList<>();

    public Long getId() {
        return id;
    }

    /**
     * The live list is returned, so adding through it bypasses the duplicate check of
     * addDiscoveryItem.
     */
    public List<OracleRmanDiscoveryItem> getDiscoveryItems() {
        return discoveryItems;
    }

    /**
     * Adds the item unless it is listed already.
     */
    public OracleRmanDeploymentInfo addDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
        // An item with a null id is always added, because equals on a listed id never matches
        // null; two unsaved items can therefore both be listed.
        if (discoveryItem != null && discoveryItems.stream().noneMatch(d -> d.getId() != null && d.getId().equals(discoveryItem.getId()))) {
            discoveryItems.add(discoveryItem);
        }
        return this;
    }

    public OracleRmanDeploymentInfo removeDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
        // Unlike add, a null argument is not skipped: it is dereferenced for each listed item that
        // has an id. An argument with a null id removes nothing.
        discoveryItems.removeIf(d -> d.getId() != null && d.getId().equals(discoveryItem.getId()));
        return this;
    }
}
