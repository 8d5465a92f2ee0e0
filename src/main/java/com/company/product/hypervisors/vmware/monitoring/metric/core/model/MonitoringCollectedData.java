/*
 * Maps one stored monitoring point to its table, with its vid, resolution, counter, values,
 * aggregation state and timestamps. Lombok generates chained getters and setters, so setters
 * return the entity.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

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
 * One data point of a monitored item: the value of a counter at a time, at the resolution of its data point type. value1
 * holds the absolute amount beside a percentage (memory or disk used, in KB). A point of a finer resolution is marked
 * aggregated once it has been folded into a coarser one; aggregateCounter numbers the points within the coarser step.
 */
@Entity(name = "VmwareMonitoringCollectedData")
@Table(name = "vmware_MonitoringCollectedData")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringCollectedData implements Identifiable {

    /**
     * Assigned by the database on insert, so it is null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "DataPointType", nullable = false)
    private DATA_POINT_TYPE dataPointType;

    @Basic
    @Column(name = "CounterType", nullable = false)
    private COUNTER_TYPE counterType;

    /**
     * Null means no sample was available; the DAO derives the DTO's available flag from this field
     * alone.
     */
    @Basic
    @Column(name = "Value")
    private Double value;

    @Basic
    @Column(name = "Value1")
    private Long value1;

    /**
     * Nullable; it is copied into the DTO unchanged and no shown query filters on it.
     */
    @Basic
    @Column(name = "AggregateCounter")
    private Integer aggregateCounter;

    /**
     * Nullable wrapper; the DAO's equality filter on it never returns rows where it is null.
     */
    @Basic
    @Column(name = "Aggregated")
    private Boolean aggregated;

    /**
     * Compared inclusively by the range queries and strictly by the purge, so its value decides
     * which points each query sees.
     */
    @Column(name = "CollectedDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime collectedDate;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    /**
     * The resolution of a point: one minute within the hour view, ten minutes within the day view, one hour within
     * the week view and longer ones for the month and year views. Persisted by ordinal, so append only.
     */
    public enum DATA_POINT_TYPE {
        /**
         * Stored by ordinal, so ONE_HOUR is 0 and ONE_YEAR is 4; reordering would remap existing
         * rows.
         */
        ONE_HOUR, ONE_DAY, ONE_WEEK, ONE_MONTH, ONE_YEAR
    }

    /**
     * The counters kept: usage in percent (x100 as the server reports them) and CPU usage in MHz. Persisted by
     * ordinal, so append only.
     */
    public enum COUNTER_TYPE {
        /**
         * Stored by ordinal, so CPU_USAGE_AVERAGE is 0 and CPU_USAGEMHZ_AVERAGE is 3.
         */
        CPU_USAGE_AVERAGE, MEMORY_USAGE_AVERAGE, DISK_USAGE_AVERAGE, CPU_USAGEMHZ_AVERAGE
    }

    @Override
    public String getName() {
        // The vid serves as the name required by Identifiable.
        return sourceVid;
    }
}
