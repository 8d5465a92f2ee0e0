/*
 * Declares the monitoring report operations. Reports and report groups are saved, fetched,
 * deleted, renamed and moved between groups. Chart data, datastore rows, summaries and settings
 * are read, and an exported report is produced as a File. Most lookups take a vid together with a
 * hypervisor type, and the request DTOs carry that same pair. Every method throws
 * MonitoringReportManagementException, except the date picker method, which throws the metric
 * exception.
 */
package com.company.product.api.services.monitoring.report;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.monitoring.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.monitoring.metric.MonitoringManagementException;
import com.company.product.api.services.monitoring.metric.dto.CollectChartDataRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDeleteGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportPdfRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRenameRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.ui.api.filter.ListResponse;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Remote API of MonitoringReportFacade; the facade implements it.
 */
public interface MonitoringReportManagement {

    void saveGroup(MonitoringReportGroupDto dto) throws MonitoringReportManagementException;

    /**
     * The request carries the group vid, the hypervisor type and an isDeleteReport flag next to
     * them.
     */
    void deleteGroup(MonitoringReportDeleteGroupDto requestDto) throws MonitoringReportManagementException;

    MonitoringReportGroupDto getGroup(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    void save(MonitoringReportDto dto) throws MonitoringReportManagementException;

    /**
     * The C-style String vids[] declares the same type as String[], so several reports of one
     * hypervisor type are deleted in one call.
     */
    void delete(String vids[], ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    MonitoringReportDto get(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    ListResponse<MonitoringReportDto> list(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException;

    /**
     * The request names the report by vid and its target group by groupVid, together with the
     * hypervisor type.
     */
    void moveToGroup(MonitoringReportGroupRequestDto requestDto) throws MonitoringReportManagementException;

    void rename(MonitoringReportRenameRequestDto requestDto) throws MonitoringReportManagementException;

    MonitoringReportSummaryDto getReportSummary(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    MonitoringReportSettingDto getReportSetting(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    /**
     * The result is a java.io.File rather than bytes, so the caller reads the export from the file
     * system. The request picks the export type and up to three filter and date-range sets.
     */
    File createReport(MonitoringReportPdfRequestDto requestDto) throws MonitoringReportManagementException;

    /**
     * Takes the same CollectChartDataRequestDto the metric package defines, so report charts and
     * metric charts share one request shape.
     */
    MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringReportManagementException;

    ListResponse<MonitoringReportDatastoreDto> getMonitoringReportDatastores( MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException;

    /**
     * Takes many source vids and returns a list of report DTOs, so one call covers a whole batch.
     */
    List<MonitoringReportDto> checkExist(String[] sourceVids, ApiConstants.HvType hvType) throws MonitoringReportManagementException;

    /**
     * Throws MonitoringManagementException, not the report exception, so callers catching only the
     * report exception must also catch this one.
     */
    List<DateTime> collectDatePickerValidDates(CollectValidDatesRequestDto requestDto) throws MonitoringManagementException;
}
