/*
 * Carries the data a protection report is rendered from: header, settings, the protection totals
 * and the allocation per host, the same row type the infrastructure overview report lists.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.HeaderInfoDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the protection document shows.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportProtectionInfoDto {
    private HeaderInfoDto headerInfo;
    private MonitoringReportSettingDto settingDto;
    private MonitoringProtectionReportSummaryDto summaryDto;
    private List<MonitoringReportHostAllocationDto> hostAllocationDtos;
}
