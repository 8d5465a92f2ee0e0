/*
 * Persistent row of up to five totals for one report, linked only by the plain reportId column.
 * The columns are generic: which total lands in which value depends on the report type and is
 * decided by the code that writes the row.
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
 * The totals of a report; what each value counts depends on the report type.
 */
@Entity(name = "VmwareMonitoringReportSummary")
@Table(name = "vmware_MonitoringReportSummaries")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportSummary implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId")
    private Long reportId;

    /**
     * Double wrappers, so a total that a report type does not use can be left null.
     */
    @Basic
    @Column(name = "Value1")
    private Double value1;

    @Basic
    @Column(name = "Value2")
    private Double value2;

    @Basic
    @Column(name = "Value3")
    private Double value3;

    @Basic
    @Column(name = "Value4")
    private Double value4;

    @Basic
    @Column(name = "Value5")
    private Double value5;

    /**
     * Named by its report id; a null reportId yields the text "null".
     */
    @Override
    public String getName() {
        return String.valueOf(reportId);
    }
}
