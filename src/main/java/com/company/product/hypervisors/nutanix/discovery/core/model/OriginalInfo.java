/*
 * Persists one record per row in nutanix_VmOriginalInfo. Each record holds three string
 * identifiers (vid, luVid, storageVid), a name and three optional differential-tracking job
 * settings. It has no associations to other entities, since every link is a plain string. Every
 * setter returns the instance, so a record can be built in one chained expression before it is
 * saved.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Because the entity name is explicit, HQL and JPQL queries must refer to NutanixVmOriginalInfo,
 * not to the class name OriginalInfo.
 */
@Entity(name = "NutanixVmOriginalInfo")
@Table(name = "nutanix_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OriginalInfo {

    /**
     * The database generates this key on insert, so it is null for a record that has not been
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * This and the next three fields map to non-null columns. The setters do not check for null,
     * so the constraint is enforced only at the persistence layer.
     */
    @Basic
    @Column(name = "Vid", nullable = false)
    private String vid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "LuVid", nullable = false)
    private String luVid;

    @Basic
    @Column(name = "StorageVid", nullable = false)
    private String storageVid;

    @Basic
    @Column(name = "DifferentialTrackingMode", nullable = true)
    private JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackMode", nullable = true)
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackBehavior", nullable = true)
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;

    /**
     * Setters here return the instance for chaining; the getters return stored values unchanged,
     * with no defaults filled in.
     */
    public Long getId() {
        return id;
    }

    public OriginalInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public String getVid() {
        return vid;
    }

    public OriginalInfo setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getName() {
        return name;
    }

    public OriginalInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getLuVid() {
        return luVid;
    }

    public OriginalInfo setLuVid(String luVid) {
        this.luVid = luVid;
        return this;
    }

    public String getStorageVid() {
        return storageVid;
    }

    public OriginalInfo setStorageVid(String storageVid) {
        this.storageVid = storageVid;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public OriginalInfo setDifferentialTrackingMode(JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode) {
        this.differentialTrackingMode = differentialTrackingMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE getDifferentialTrackingFallbackMode() {
        return differentialTrackingFallbackMode;
    }

    public OriginalInfo setDifferentialTrackingFallbackMode(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode) {
        this.differentialTrackingFallbackMode = differentialTrackingFallbackMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getDifferentialTrackingFallbackBehavior() {
        return differentialTrackingFallbackBehavior;
    }

    public OriginalInfo setDifferentialTrackingFallbackBehavior(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior) {
        this.differentialTrackingFallbackBehavior = differentialTrackingFallbackBehavior;
        return this;
    }

    /**
     * Builds multi-line text with every field, for logs and debugging.
     */
    @Override
    public String toString() {
        return "OriginalInfo{" +
                "\nid=" + id +
                ",\n vid='" + vid + '\'' +
                ",\n name='" + name + '\'' +
                ",\n luVid='" + luVid + '\'' +
                ",\n storageVid='" + storageVid + '\'' +
                ",\n differentialTrackingMode=" + differentialTrackingMode +
                ",\n differentialTrackingFallbackMode=" + differentialTrackingFallbackMode +
                ",\n differentialTrackingFallbackBehavior=" + differentialTrackingFallbackBehavior +
                '}';
    }
}
