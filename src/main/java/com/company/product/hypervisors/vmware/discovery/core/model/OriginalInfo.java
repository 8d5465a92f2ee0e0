/*
 * Stores, as a standalone cached JPA row, the identity and placement a replica had before
 * failover, together with the change tracking settings of its job. All references are plain string
 * columns rather than foreign keys. Nothing in the mapping checks that the machine, host,
 * datastore or folder they name still exists.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.job.management.core.model.JobOptions;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Where a replica came from after a failover: the vids of the original machine, its host, datastore and folder, and the change tracking of the replication job.
 */
@Entity(name = "VmwareVmOriginalInfo")
@Table(name = "vmware_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OriginalInfo {

    /**
     * IDENTITY leaves the key null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Vid")
    private String vid;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "LuVid")
    private String luVid;

    @Basic
    @Column(name = "StorageVid")
    private String storageVid;

    @Basic
    @Column(name = "FolderVid")
    private String folderVid;

    @Basic
    @Column(name = "DifferentialTrackingMode")
    private JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackMode")
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackBehavior")
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;
}
