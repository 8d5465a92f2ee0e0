/*
 * A JPA entity in table physical_RemoteNodesDeploymentInfo that links a transporter to its
 * machine. Field access means Hibernate reads and writes the fields directly, not through the
 * getters. The entity sits in the read-write second-level cache. Setters return this, so a new
 * info can be built in one chained expression.
 */
package com.company.product.hypervisors.physical.transporter.core.model;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The physical machine a transporter is installed on.
 */
@Entity(name = "PhysicalDeploymentInfo")
@Table(name = "physical_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalDeploymentInfo {

    /**
     * The database assigns the id on insert, so getId returns null until the entity is saved;
     * there is no setter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded together with the info, and several infos may point at the same machine.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PhysicalMachineId")
    private PhysicalMachine physicalMachine;

    /**
     * On a tenant's copy, the vid of the master's deployment info it was cloned from.
     */
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * The id stays null before the first save, so it cannot tell two unsaved infos apart.
     */
    public Long getId() {
        return id;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }

    public PhysicalDeploymentInfo setPhysicalMachine(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public PhysicalDeploymentInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Delegates to PhysicalUtils, passing this info and the resolver the lookup needs.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) {
        return PhysicalUtils.getProxyTransporterFromDeploymentInfo(gr, this);
    }
}
