/*
 * Persists one schedule of a job as a row of JobScheduleProperties, with its trigger events kept
 * in a side table. The fields form groups: when to run (type, every with its unit, start and end
 * times, the day, week and month fields and the zone), what starts a run (triggerItem,
 * triggerRunType, triggerEvents), the computed next run times, and how many savepoints to keep.
 * Lombok generates chainable getters and setters, so each setter returns this. The only logic is
 * getName, which exposes the schedule name as the Identifiable name, and resolveTimezone, which
 * supplies a zone when none is stored.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.sql.Time;
import java.util.List;
import java.util.TimeZone;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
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
 * A schedule of a job: when it runs (or which job triggers it) and, for schedule based retention, how
 * long the savepoints of its runs are kept.
 */
@Entity
@Table(name = "JobScheduleProperties")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class JobScheduleProperties implements Identifiable {

    /**
     * The database assigns the id on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * This is a read-only view of the JobId column: insertable and updatable are false, so setting
     * this field never changes the stored job link. The fetch is lazy, so the job loads on first
     * access inside a session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", nullable = true, insertable = false, updatable = false)
    private Job job;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    @Basic
    @Column(name = "ScheduleName", nullable = true)
    private String scheduleName;

    @Basic
    @Column(name = "Type", nullable = true)
    private ScheduleConstants.ScheduleType type;

    @Basic
    @Column(name = "ScheduleRetentionType", nullable = true)
    private JobScheduleConstants.ScheduleRetentionType scheduleRetentionType;

    @Basic
    @Column(name = "Every", nullable = true)
    private Integer every;

    @Basic
    @Column(name = "EveryType", nullable = true)
    private ScheduleConstants.EveryType everyType;

    /**
     * These are times of day without a date; a java.sql.Time carries no zone of its own.
     */
    @Basic
    @Column(name = "StartTime", nullable = true)
    private Time startTime;

    @Basic
    @Column(name = "EndTime", nullable = true)
    private Time endTime;

    /**
     * Holds zone ID text. A null or empty value means the server zone, so read it through
     * resolveTimezone rather than through the raw getter.
     */
    @Basic
    @Column(name = "Timezone", nullable = true)
    private String timezone;

    /**
     * The field on maps to the OnDay column.
     */
    @Basic
    @Column(name = "OnDay", nullable = true)
    private Integer on;

    @Basic
    @Column(name = "MonthlyEveryType", nullable = true)
    private ScheduleConstants.MonthlyEveryType monthlyEveryType;

    @Basic
    @Column(name = "DayOfMonth", nullable = true)
    private Integer dayOfMonth;

    @Basic
    @Column(name = "DayOfWeek", nullable = true)
    private Integer dayOfWeek;

    @Basic
    @Column(name = "Month", nullable = true)
    private Integer month;

    @Column(name = "NextRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime nextRun;

    @Column(name = "EffectiveDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime effectiveDate;

    @Basic
    @Column(name = "TriggerItem", nullable = true)
    private String triggerItem;

    @Basic
    @Column(name = "TriggerRunType", nullable = true)
    private ScheduleConstants.TriggerRunType triggerRunType;

    /**
     * Stored as one row per event in JobScheduleTriggerEvents, joined on JobSchedulePropertiesId.
     * The list has no initial value, so a new instance holds null until a list is set.
     */
    @ElementCollection
    @CollectionTable(name = "JobScheduleTriggerEvents", joinColumns = @JoinColumn(name = "JobSchedulePropertiesId"))
    @Column(name = "TriggerEvent")
    private List<ScheduleConstants.TriggerEvent> triggerEvents;

    @Column(name = "NextTriggeredRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime nextTriggeredRun;

    @Basic
    @Column(name = "NextTriggeredRunType", nullable = true)
    private ScheduleConstants.TriggerRunType nextTriggeredRunType;

    /**
     * Read this together with customKeepSavepointType, which qualifies the count.
     */
    @Basic
    @Column(name = "CustomKeepSavepointCount", nullable = true)
    private Integer customKeepSavepointCount;

    @Basic
    @Column(name = "CustomKeepSavepointType", nullable = true)
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    @Basic
    @Column(name = "KeepImmutableSavepointCount", nullable = true)
    private Integer keepImmutableSavepointCount;

    @Override
    public String getName() {
        // Can return null, because ScheduleName is a nullable column.
        return scheduleName;
    }

    /**
     * The schedule's time zone, or the server's when none is set.
     */
    public String resolveTimezone() {
        // Only null and empty are replaced. A timezone of "" yields TimeZone.getDefault().getID(),
        // while " " is returned unchanged.
        return timezone == null || timezone.isEmpty() ? TimeZone.getDefault().getID() : timezone;
    }
}
