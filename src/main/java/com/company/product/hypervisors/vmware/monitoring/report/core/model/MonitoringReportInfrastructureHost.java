/*
 * Persistent row of one ESX host's figures for an infrastructure report, keyed to the report by
 * the plain reportId column and to its vCenter only by name, in vcName.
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
 * A host of an infrastructure report: its cores, its machines and their virtual CPUs per core and per machine.
 */
@Entity(name = "VmwareMonitoringReportInfrastructureHost")
@Table(name = "vmware_MonitoringReportInfrastructureHosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportInfrastructureHost implements Identifiable {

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

    @Basic
    @Column(name = "Hostname")
    private String hostname;

    /**
     * Primitive ints, so a count that was never set is saved as 0, not null.
     */
    @Basic
    @Column(name = "CpuCores")
    private int cpuCores;

    @Basic
    @Column(name = "CountVms")
    private int countVms;

    @Basic
    @Column(name = "CountCpus")
    private int countCpus;

    /**
     * Ratios kept as Double wrappers and stored as given; this class does not compute them from
     * countCpus, cpuCores and countVms, and they stay null if never set.
     */
    @Basic
    @Column(name = "CpuPerCores")
    private Double cpuPerCores;

    @Basic
    @Column(name = "CpuPerVMs")
    private Double cpuPerVMs;

    /**
     * Named by the host name, not the vCenter name.
     */
    @Override
    public String getName() {
        return hostname;
    }
}
