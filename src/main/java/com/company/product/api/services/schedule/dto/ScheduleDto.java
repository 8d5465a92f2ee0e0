/*
 * Carries one schedule in a single flat shape: recurrence fields (type, every, everyType, start
 * and end time, day, month), trigger fields, retention counts and display-only values. Lombok
 * generates equals, hashCode and toString over every field, so two copies are equal only when all
 * their fields match, lists included.
 */
package com.company.product.api.services.schedule.dto;

import com.company.product.api.constants.ApiConstants;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.LocalDateTime;

import java.sql.Time;
import java.util.List;

/**
 * A schedule as the client edits it: for jobs also its retention settings, and for display its trigger item, timezone offset and next run.
 */
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class ScheduleDto {
    /**
     * Because id and every mutable field feed hashCode, changing a field after the object is
     * stored in a HashSet or used as a HashMap key makes it unfindable there.
     */
    private Long id;
    /**
     * This is a Boolean, so Lombok names the getter getEnabled, and an unset value is null rather
     * than false.
     */
    private Boolean enabled;
    private String name;
    private ApiConstants.ScheduleType type;
    private ApiConstants.ScheduleRetentionType scheduleRetentionType;
    private Integer every;
    private ApiConstants.EveryType everyType;
    private Time startTime;
    private Time endTime;
    private String timezone;
    private Integer on;
    private ApiConstants.MonthlyEveryType monthlyEveryType;
    private Integer dayOfMonth;
    private Integer dayOfWeek;
    private Integer month;
    private String triggerItem;
    private String triggerItemName;
    private String triggerItemTypeName;
    private ApiConstants.TriggerRunType triggerRunType;
    private List<ApiConstants.TriggerEvent> triggerEvents;
    private Integer position;
    private LocalDateTime effectiveDate;
    private Integer customKeepSavepointCount;
    private ApiConstants.CustomKeepSavepointType customKeepSavepointType;
    private Integer keepImmutableSavepointCount;
    private Integer timezoneOffsetMs;
    private Long nextRunRelative;
}
