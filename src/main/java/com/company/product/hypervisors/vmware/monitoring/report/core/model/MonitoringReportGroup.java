/*
 * Persistent named group for filing reports; a report refers to it through its own groupId column,
 * with no mapped association in either direction.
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
 * A named group the user files reports in; a report names its group by id.
 */
@Entity(name = "VmwareMonitoringReportGroup")
@Table(name = "vmware_MonitoringReportGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportGroup implements Identifiable {

    /**
     * Assigned by the database on insert; this is the value a report stores in groupId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required by the column mapping; the Lombok getter for this field also serves as
     * Identifiable's getName, so no override is written.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
}
