/*
 * Holds the summary block of a virtual machine performance report: the machine and its host by
 * name plus its sizing figures, added to the common summary fields of MonitoringReportSummaryDto,
 * with setters that return this for chaining.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The virtual machine a performance report is about: its name, host, virtual CPUs, memory (bytes) and disks (KB).
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringVmPerformanceSummaryDto extends MonitoringReportSummaryDto {
    private String vmName;
    private String hostName;
    private Integer coreCount;
    private Long memorySize;
    private Long capacityKb;
}
