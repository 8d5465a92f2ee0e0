/*
 * Persistent report definition: Hibernate maps it by field to one row of vmware_MonitoringReports,
 * and Lombok adds chaining getters and setters. The email operation reads its mail flag, its
 * address, its period type and, for a custom period, its two dates. The collected rows in the
 * other report tables point back to it only by storing its id.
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
 * A monitoring report: what it covers, the period it shows and where it is mailed.
 */
@Entity(name = "VmwareMonitoringReport")
@Table(name = "vmware_MonitoringReports")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReport implements Identifiable {

    /**
     * Filled by the database on insert, so it stays null until the report is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    @Basic
    @Column(name = "Type", nullable = false)
    private REPORT_TYPE type;

    @Basic
    @Column(name = "EmailAddress")
    private String emailAddress;

    @Basic
    @Column(name = "IsSentMail")
    private Boolean isSentMail;

    /**
     * The email operation converts this by name into its date filter, so every name here must also
     * exist there; a null value makes that step fail.
     */
    @Basic
    @Column(name = "DateType")
    private REPORT_DATE_TYPE dateType;

    /**
     * Read only for a CUSTOM period; for every other type the period ends now and its start is
     * worked out from the type.
     */
    @Column(name = "FromDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime fromDate;

    @Column(name = "ToDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime toDate;

    @Basic
    @Column(name = "GroupId")
    private Long groupId;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * What a report covers. Persisted by ordinal, so append only.
     */
    public enum REPORT_TYPE {
        INFRASTRUCTURE, PROTECTION, HOST, VM, DATASTORE
    }

    /**
     * The period a report shows, up to now or between its own dates. Persisted by ordinal, so append only.
     */
    public enum REPORT_DATE_TYPE {
        HOUR, DAY, WEEK, MONTH, YEAR, CUSTOM
    }

    /**
     * A null flag counts as false, so a report whose flag was never set is never mailed.
     */
    public boolean isSentMail() {
        return Boolean.TRUE.equals(isSentMail);
    }
}
