/*
 * Persistent row holding one datastore's figures for a report, tied to the report only by the
 * plain reportId column. The class only stores values: nothing here computes usedSpace from
 * capacity and freeSpace, so the three fields hold whatever the writer set.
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
 * A datastore of a capacity report: its capacity and free space in bytes, the share used in percent and its machines.
 */
@Entity(name = "VmwareMonitoringReportDatastoreCapacity")
@Table(name = "vmware_MonitoringReportDatastoreCapacities")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportDatastoreCapacity implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId")
    private Long reportId;

    @Basic
    @Column(name = "DatastoreName")
    private String datastoreName;

    /**
     * Long wrappers, so an unknown size is stored as null rather than zero.
     */
    @Basic
    @Column(name = "Capacity")
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace")
    private Long freeSpace;

    /**
     * A percentage held as a Double, so fractional shares such as 37.5 are kept.
     */
    @Basic
    @Column(name = "UsedSpace")
    private Double usedSpace;

    @Basic
    @Column(name = "CountVms")
    private Integer countVms;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Uses the datastore's name, not its id, as the Identifiable name; this is null if no name was
     * set.
     */
    @Override
    public String getName() {
        return datastoreName;
    }
}
