/*
 * Persists the origin of a replicated machine in hyperv_VmOriginalInfo as a plain record with
 * Lombok-generated chained accessors and no behavior of its own. It holds no relation to other
 * entities, and the machine and host are referred to only by vid strings.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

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
 * Where a replica came from: the source machine, its host (luVid) and folder, and the change tracking settings it
 * was replicated with, so that a failback can go back to the same place.
 */
@Entity(name = "HypervVmOriginalInfo")
@Table(name = "hyperv_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OriginalInfo {

    /**
     * Generated by the database on insert.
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

    /**
     * A plain string rather than a mapped relation, so JPA neither loads nor cascades anything
     * through it.
     */
    @Basic
    @Column(name = "LuVid")
    private String luVid;

    @Basic
    @Column(name = "StoragePath")
    private String storagePath;

    /**
     * The three tracking enums use the default ordinal mapping, so reordering their constants
     * changes how stored rows read back.
     */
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
