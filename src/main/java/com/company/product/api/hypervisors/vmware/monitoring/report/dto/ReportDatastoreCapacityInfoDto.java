/*
 * Carries everything a datastore capacity report is rendered from: the shared header and report
 * settings, the capacity totals, and one row per datastore. Lombok generates chained getters and
 * setters, so an instance is filled field by field before rendering.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.HeaderInfoDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the datastore capacity document shows.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportDatastoreCapacityInfoDto {
    private HeaderInfoDto headerInfo;
    private MonitoringReportSettingDto settingDto;
    private MonitoringDatastoreCapacitySummaryDto summaryDto;
    private List<MonitoringReportDatastoreDto> datastoreDtos;
}
