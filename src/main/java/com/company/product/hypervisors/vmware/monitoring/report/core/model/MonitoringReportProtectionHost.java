/*
 * Persistent row pairing one machine with the host it runs on for a protection report, linked to
 * the report only by the plain reportId column. A host with several machines therefore repeats its
 * name and id across rows.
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
 * A machine of a protection report with its host, and whether a licence covers its protection.
 */
@Entity(name = "VmwareMonitoringReportProtectionHost")
@Table(name = "vmware_MonitoringReportProtectionHosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportProtectionHost implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId")
    private Long reportId;

    @Basic
    @Column(name = "HostName")
    private String hostName;

    @Basic
    @Column(name = "HostVid")
    private String hostVid;

    @Basic
    @Column(name = "VmVid")
    private String vmVid;

    @Basic
    @Column(name = "VmName")
    private String vmName;

    /**
     * Nullable Boolean, so an unknown licence state stays distinct from false.
     */
    @Basic
    @Column(name = "Licensed")
    private Boolean licensed;

    /**
     * Integer wrapper; null when the socket count was not recorded.
     */
    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

    /**
     * Named by the machine, not the host.
     */
    @Override
    public String getName() {
        return vmName;
    }
}
