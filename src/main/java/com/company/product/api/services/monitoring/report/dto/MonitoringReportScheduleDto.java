/*
 * Report schedule: an enabled flag, a ScheduleType, the Integer fields every and on, java.sql.Time
 * start and end, and a zone name with an offset in ms.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import java.sql.Time;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportScheduleDto {
    private Boolean enabled;
    private ApiConstants.ScheduleType type;
    private Integer every;
    private Time startTime;
    private Time endTime;
    private String timezone;
    private Integer timezoneOffsetMs;
    private Integer on;
}
