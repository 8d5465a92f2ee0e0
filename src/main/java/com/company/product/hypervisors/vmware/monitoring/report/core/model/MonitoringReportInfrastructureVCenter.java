/*
 * Persistent row of one vCenter's totals for an infrastructure report, tied to the report only by
 * the plain reportId column. Host rows carry a vcName column too, and that name is the only link
 * between the two tables.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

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
 * A vCenter of an infrastructure report: its datacenters, clusters, hosts and machines, CPU (GHz), memory and storage capacity.
 */
@Entity(name = "VmwareMonitoringReportInfrastructureVCenter")
@Table(name = "vmware_MonitoringReportInfrastructureVCenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportInfrastructureVCenter implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId")
    private Long reportId;

    @Basic
    @Column(name = "VcName")
    private String vcName;

    /**
     * All counts are primitives, so unset values are saved as 0 and never as null.
     */
    @Basic
    @Column(name = "CountDataCenters")
    private int countDataCenters;

    @Basic
    @Column(name = "CountClusters")
    private int countClusters;

    @Basic
    @Column(name = "CountHosts")
    private int countHosts;

    @Basic
    @Column(name = "CountVms")
    private int countVms;

    /**
     * A double, so fractional GHz totals are kept.
     */
    @Basic
    @Column(name = "CpuGHz")
    private double cpuGHz;

    /**
     * Whole gigabytes and terabytes only, since both fields are long; any fraction is lost before
     * the value is set here.
     */
    @Basic
    @Column(name = "MemoryGB")
    private long memoryGB;

    @Basic
    @Column(name = "CapacityTB")
    private long capacityTB;

    /**
     * Named by the vCenter name.
     */
    @Override
    public String getName() {
        return vcName;
    }
}
