/*
 * Carries the data a virtual machine performance report is rendered from: header, settings, the
 * machine summary with its sizes, and three chart images referenced by URL for CPU, memory and
 * disk use in percent.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.HeaderInfoDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the virtual machine performance document shows; the charts are image URLs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportVmPerformanceInfoDto {
    private HeaderInfoDto headerInfo;
    private MonitoringReportSettingDto settingDto;
    private MonitoringVmPerformanceSummaryDto summaryDto;
    private String cpuUsagePercentChart;
    private String memoryUsagePercentChart;
    private String diskUsagePercentChart;
}
