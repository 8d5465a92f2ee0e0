/*
 * Stores one row of totals for each pair of summary kind and discovery item vid: the enum kind,
 * the item's vid and three required long values. What the values mean depends on the kind. The
 * collection operations write used, free and total for the capacity kinds. For the usage kinds
 * they write the unavailable, normal and high counts, in that order. The setters are chained
 * Lombok ones, so a summary can be built and filled in one expression.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import com.company.product.services.core.model.Identifiable;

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
 * The latest totals of one kind for the monitored items of a discovery item: for capacities, what is used, what is
 * free and the total; for usage, how many items are in each band.
 */
@Entity(name = "VmwareMonitoringMetricSummary")
@Table(name = "vmware_MonitoringMetricReports")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringMetricSummary implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private REPORT_TYPE type;

    /**
     * This vid and the type together are the lookup key that saveSummary uses to find the row it
     * overwrites.
     */
    @Basic
    @Column(name = "DiscoveryItemVid", nullable = false)
    private String discoveryItemVid;

    /**
     * value, value1 and value2 are primitives, so a new summary starts with zero in each until it
     * is set.
     */
    @Basic
    @Column(name = "Value", nullable = false)
    private long value;

    @Basic
    @Column(name = "Value1", nullable = false)
    private long value1;

    @Basic
    @Column(name = "Value2", nullable = false)
    private long value2;

    /**
     * Persisted by ordinal, so append only.
     */
    public enum REPORT_TYPE {
        PHYSICAL_CPU, PHYSICAL_MEMORY, HOST_USAGE, VM_USAGE, DATASTORE_CAPACITY, DATASTORE_USAGE
    }

    /**
     * A null type gives a null name instead of a NullPointerException. Otherwise the name is the
     * constant's name, such as HOST_USAGE.
     */
    @Override
    public String getName() {
        return type == null ? null : type.name();
    }
}
