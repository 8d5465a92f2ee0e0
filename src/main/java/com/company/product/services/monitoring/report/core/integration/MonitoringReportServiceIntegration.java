/*
 * Declares the operations that monitoring report callers use: saving, renaming, moving and
 * deleting reports and their groups; listing reports and their datastore, vCenter and host views;
 * collecting and deleting report data; building line charts; and report creation and mail. Every
 * method declares MonitoringReportServiceIntegrationException, so callers handle one checked
 * failure type. Report ids are passed as String in lookups and charts but as Long in collectData,
 * sendMailCreatedReport and deleteReportData, so callers convert between the two forms.
 */
package com.company.product.services.monitoring.report.core.integration;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.report.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportHostAllocationResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportVCenterServerResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface MonitoringReportServiceIntegration {

    void saveGroup(final SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceIntegrationException;

    void save(final SaveMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    MonitoringReportDto getMonitoringReport(String reportId) throws MonitoringReportServiceIntegrationException;

    /**
     * Takes item vids as an array of strings, not report ids, unlike deleteReportData, which takes
     * numeric report ids.
     */
    void deleteMonitoringReports(final String[] selectedItemVids) throws MonitoringReportServiceIntegrationException;

    MonitoringReportsResponse listMonitoringReports(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    void moveToGroup(final MonitoringReportMoveToGroupRequest request) throws MonitoringReportServiceIntegrationException;

    void deleteGroup(final MonitoringReportDeleteGroupRequest request) throws MonitoringReportServiceIntegrationException;

    MonitoringReportGroupDto getGroup(String groupId) throws MonitoringReportServiceIntegrationException;

    void rename(final MonitoringReportRenameRequest request) throws MonitoringReportServiceIntegrationException;

    MonitoringReportSummaryDto getReportSummary(String reportId) throws MonitoringReportServiceIntegrationException ;

    /**
     * Unlike getReportSummary, this lookup also takes a DateTimeZone alongside the report id.
     */
    MonitoringReportSettingDto getReportSetting(String reportId, DateTimeZone timeZone) throws MonitoringReportServiceIntegrationException;

    /**
     * The vCenter, infrastructure host, protection host and datastore views all take the same
     * MonitoringReportRequest type.
     */
    MonitoringReportVCenterServerResponse getMonitoringReportVCenterServers(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    MonitoringReportHostAllocationResponse getMonitoringReportInfrastructureHosts(
            final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    void collectData(Long reportId) throws MonitoringReportServiceIntegrationException;

    CreateReportResponse createReport(final CreateMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    /**
     * Returns the same response type as getMonitoringReportInfrastructureHosts, so both host views
     * share one result shape.
     */
    MonitoringReportHostAllocationResponse getMonitoringProtectionReportHosts(
            final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    /**
     * Takes a report id, a DateTime range, and the data point and counter types from
     * MonitoringCollectedData. This overload has no point limit.
     */
    MonitoringLineChartResponse getMonitoringLineChartDto(
            String reportId,
            DateTime fromDate,
            DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException;

    /**
     * Same parameters as the overload above, plus an int limitPoints.
     */
    MonitoringLineChartResponse getMonitoringLineChartDto(
            String reportId,
            DateTime fromDate,
            DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType,
            int limitPoints) throws MonitoringReportServiceIntegrationException;

    /**
     * Uses the same id, range and type parameters as the chart queries but returns an int count
     * instead of chart data.
     */
    int getMonitoringCollectedDataCount(
            String reportId,
            DateTime fromDate,
            DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE ataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException;

    /**
     * Takes report ids as Long values in a list, matching the id list carried by
     * MonitoringReportDeletedEvent.
     */
    void deleteReportData(List<Long> reportIds) throws MonitoringReportServiceIntegrationException;

    MonitoringReportDatastoreResponse getMonitoringDatastores(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException;

    List<String> getMonitoringReportItemVids() throws MonitoringReportServiceIntegrationException;

    /**
     * Returns a boxed Integer, so an implementation may return null, unlike
     * getMonitoringCollectedDataCount, which returns a primitive int.
     */
    Integer getMonitoringReportCount() throws MonitoringReportServiceIntegrationException;

    void sendMailCreatedReport(Long reportId) throws MonitoringReportServiceIntegrationException;

    /**
     * Returns a list of matching report DTOs rather than a boolean.
     */
    List<MonitoringReportDto> checkExistReports(final MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceIntegrationException;

    /**
     * Takes its inputs bundled in CollectValidDatesRequest and returns Joda DateTime values.
     */
    List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringReportServiceIntegrationException;

    /**
     * Answers a yes-or-no question for one item vid as a primitive boolean.
     */
    boolean isReportItem(String itemVid) throws MonitoringReportServiceIntegrationException;

    List<String> getLicensedItemVids() throws MonitoringReportServiceIntegrationException;
}
