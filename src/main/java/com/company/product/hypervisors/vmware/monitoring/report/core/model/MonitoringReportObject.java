/*
 * Persistent record of one machine or datastore reported on. It is tied to its report by the plain
 * reportId column and to the chosen container through the mapped sourceParent link. It is the only
 * entity in this set with a real association, so loading that link reads a second table.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual machine or datastore reported on, under the container it was picked in.
 */
@Entity(name = "VmwareMonitoringReportObject")
@Table(name = "vmware_MonitoringReportObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportObject implements Identifiable {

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
    @Column(name = "Position")
    private Integer position;

    @Basic
    @Column(name = "IsTemplate")
    private Boolean isTemplate;

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    /**
     * Loaded lazily: the container row is fetched only on first access, which needs an open
     * Hibernate session; a null SourceParentId gives a null parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SourceParentId")
    private MonitoringReportContainer sourceParent;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Writes the Boolean field from a plain boolean and returns this to keep setter chains
     * working; the Lombok getter still returns the nullable Boolean.
     */
    public MonitoringReportObject setTemplate(boolean template) {
        this.isTemplate = template;
        return this;
    }

    /**
     * Named by the inventory id rather than a display name.
     */
    @Override
    public String getName() {
        return sourceVid;
    }
}
