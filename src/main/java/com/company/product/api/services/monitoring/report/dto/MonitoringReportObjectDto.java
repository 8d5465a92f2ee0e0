/*
 * Object a report covers, with its parent container's source vid, its own source vid and its
 * position.
 */
package com.company.product.api.services.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportObjectDto {
    private String parentContainerSourceVid;
    private String sourceVid;
    private Integer position;
}
