/*
 * Persistent record of one inventory item chosen for a report, linked to the report only by the
 * plain reportId column, with no mapped association. Report objects point to it through their
 * sourceParent link, so a row here groups the machines or datastores collected beneath it.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An inventory container picked in a report; in a host or infrastructure report a host or vCenter container is itself reported on.
 */
@Entity(name = "VmwareMonitoringReportContainer")
@Table(name = "vmware_MonitoringReportContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportContainer implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId")
    private Long reportId;

    @Basic
    @Column(name = "SourceVid")
    private String sourceVid;

    @Basic
    @Column(name = "SourceType")
    private VmwareConstants.TYPE sourceType;

    @Basic
    @Column(name = "Position")
    private Integer position;

    @Basic
    @Column(name = "IsMonitored")
    private Boolean isMonitored;

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Null is read as false; together with setMonitored it gives callers a plain boolean instead
     * of the nullable column.
     */
    public boolean getMonitored() {
        return Boolean.TRUE.equals(isMonitored);
    }

    public MonitoringReportContainer setMonitored(boolean monitored) {
        this.isMonitored = monitored;
        return this;
    }

    /**
     * The Identifiable name is the inventory id, not a display name.
     */
    @Override
    public String getName() {
        return sourceVid;
    }
}
