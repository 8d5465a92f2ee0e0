/*
 * Adds the host's figures to the shared report summary. The socket, core and memory values are
 * boxed and can be null, while countVms is a primitive int that defaults to zero.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The host a performance report is about: its name, processors, memory (bytes) and machines.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringHostPerformanceSummaryDto extends MonitoringReportSummaryDto {
    private String hostName;
    private Integer socketCount;
    private Integer coreCount;
    private Long memorySize;
    private int countVms;
}
