/*
 * Report settings for display: the Joda added time, the same time as a string, and a type title.
 */
package com.company.product.api.services.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportSettingDto {
    private DateTime added;
    private String addedTimestamp;
    private String typeTitle;
}
