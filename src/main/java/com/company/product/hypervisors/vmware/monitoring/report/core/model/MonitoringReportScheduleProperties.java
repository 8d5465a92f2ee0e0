/*
 * Persistent schedule on which one report is mailed, linked to it only by the plain reportId
 * column. The email operation looks it up by that column and uses only resolveTimezone from it.
 * When there is no row at all, the operation falls back to the server zone on its own.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.sql.Time;
import java.util.TimeZone;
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
 * When a report is mailed: the schedule it is sent on.
 */
@Entity(name = "VmwareMonitoringReportScheduleProperties")
@Table(name = "vmware_MonitoringReportScheduleProperties")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportScheduleProperties implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId")
    private Long reportId;

    @Basic
    @Column(name = "Enabled")
    private Boolean enabled;

    @Basic
    @Column(name = "Type")
    private ScheduleConstants.ScheduleType type;

    @Basic
    @Column(name = "Every")
    private Integer every;

    @Basic
    @Column(name = "StartTime")
    private Time startTime;

    @Basic
    @Column(name = "EndTime")
    private Time endTime;

    @Basic
    @Column(name = "Timezone")
    private String timezone;

    @Basic
    @Column(name = "TimezoneOffsetMs")
    private Integer timezoneOffsetMs;

    @Basic
    @Column(name = "OnDay")
    private Integer on;

    /**
     * The schedule's time zone, or the server's when none is set.
     */
    public String resolveTimezone() {
        // Null and empty both fall back to the JVM default zone id, so an unset zone gives the
        // server's own id. Any other text is returned unchanged, and an unknown id fails only
        // later, in DateTimeZone.forID.
        return timezone == null || timezone.isEmpty() ? TimeZone.getDefault().getID() : timezone;
    }

    /**
     * String.valueOf turns a null reportId into the text "null" rather than failing.
     */
    @Override
    public String getName() {
        return String.valueOf(reportId);
    }
}
