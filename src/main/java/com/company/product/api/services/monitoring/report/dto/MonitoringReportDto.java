/*
 * Full report definition. It holds the covered objects and containers, the excluded vids, mail
 * settings, the group id, a date type with Joda from and to times, and an optional schedule.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportDto {
    private String vid;
    private String name;
    private String description;
    private ApiConstants.HvType hvType;
    private String type;
    private MonitoringReportObjectDto[] objects;
    private MonitoringReportContainerDto[] containers;
    private String[] excludedVid;
    /**
     * A Boolean wrapper, so the accessors are getIsSentMail() and setIsSentMail(), and the value
     * may be null.
     */
    private Boolean isSentMail;
    private String emailAddress;
    /**
     * Points to the group by a numeric Long id, whereas group requests use a string groupVid.
     */
    private Long groupId;
    private String dateType;
    private DateTime fromDate;
    private DateTime toDate;
    private MonitoringReportScheduleDto schedule;
}
