/*
 * Persistent record of one inventory id to leave out of a report, linked to that report only
 * through the plain reportId column. A report may have many such rows, one per excluded id;
 * nothing in this class stops the same id from being stored twice.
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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An inventory item left out of a report, though its container is in it.
 */
@Entity(name = "VmwareMonitoringReportExcludedVid")
@Table(name = "vmware_MonitoringReportExcludedVids")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportExcludedVid implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId")
    private Long reportId;

    @Basic
    @Column(name = "ExcludedVid")
    private String excludedVid;

    /**
     * Stored as epoch milliseconds in a number column through the project's Hibernate date type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * The excluded id also serves as the Identifiable name.
     */
    @Override
    public String getName() {
        return excludedVid;
    }
}
