/*
 * One triggered alert: its own vid, the vid of the alert it came from, the affected source with
 * its name, severity, description and Joda trigger time.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class AlertHistoryDto {
    private String vid;
    private String alertVid;
    private String name;
    private String sourceVid;
    private String sourceName;
    private ApiConstants.MONITORING_ALERT_SEVERITY severity;
    private String description;
    private DateTime triggered;
}
