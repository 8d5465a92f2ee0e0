/*
 * Routes every monitoring report operation to the MonitoringReportServiceIntegration of the
 * requested hypervisor type and wraps any Throwable in MonitoringReportServiceException. save,
 * createReport and getLineChartData also log the failure through the monitoring alerter.
 * getLineChartData adds its own logic: it turns the date filter into a start index into
 * CHART_STEPS and pads the end of the range. It then walks towards coarser resolutions until the
 * integration returns points.
 */
package com.company.product.services.monitoring.report.core;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.metric.core.call.CollectReportChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.report.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.exception.MonitoringReportServiceException;
import com.company.product.services.monitoring.report.core.integration.MonitoringReportServiceIntegration;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Facade over the per-hypervisor MonitoringReportServiceIntegration implementations, looked up by
 * hv type on every call; failures come out as MonitoringReportServiceException.
 */
@Service
public class MonitoringReportService {

    /**
     * The resolutions the line chart falls back to, finest first: the data point type and the
     * number of points aggregated into one (0 for none).
     */
    private static final Object[][] CHART_STEPS = {
            {MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, 0},
            {MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY, 0},
            {MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, 0},
            {MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, 4},
            {MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, 48}
    };

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Like the other plain pass-through methods below, failures are wrapped but not logged here.
     */
    public void saveGroup(SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceException {
        try {
            getIntegration(request.getHvType()).saveGroup(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public void deleteGroup(MonitoringReportDeleteGroupRequest request) throws MonitoringReportServiceException {
        try {
            getIntegration(request.getHvType()).deleteGroup(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public MonitoringReportGroupDto getGroup(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return getIntegration(hvType).getGroup(vid);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Save failures are logged through the alerter before being wrapped, unlike most
     * pass-throughs.
     */
    public void save(SaveMonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            getIntegration(request.getHvType()).save(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * The vids array is handed to the integration as given.
     */
    public void deleteMonitoringReports(String[] vids, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            getIntegration(hvType).deleteMonitoringReports(vids);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public MonitoringReportDto getMonitoringReport(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return getIntegration(hvType).getMonitoringReport(vid);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public MonitoringReportsResponse listMonitoringReports(MonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return getIntegration(request.getHvType()).listMonitoringReports(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public void moveToGroup(MonitoringReportMoveToGroupRequest request) throws MonitoringReportServiceException {
        try {
            getIntegration(request.getHvType()).moveToGroup(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public void rename(MonitoringReportRenameRequest request) throws MonitoringReportServiceException {
        try {
            getIntegration(request.getHvType()).rename(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public MonitoringReportSummaryDto getReportSummary(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return getIntegration(hvType).getReportSummary(vid);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * The schedule of the report is given in the server's time zone.
     */
    public MonitoringReportSettingDto getReportSetting(String vid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            // DateTimeZone.getDefault is the JVM's default zone, read on each call.
            return getIntegration(hvType).getReportSetting(vid, DateTimeZone.getDefault());
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Report creation failures are logged before being wrapped.
     */
    public CreateReportResponse createReport(CreateMonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return getIntegration(request.getHvType()).createReport(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    public MonitoringReportDatastoreResponse getMonitoringDatastores(MonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            return getIntegration(request.getHvType()).getMonitoringDatastores(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public List<MonitoringReportDto> checkExistReports(MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceException {
        try {
            return getIntegration(request.getHvType()).checkExistReports(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    public List<DateTime> collectDatePickerValidDates(CollectValidDatesRequest request) throws MonitoringReportServiceException {
        try {
            return getIntegration(request.getHvType()).collectValidDates(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Unchecked, for the permission check that limits the number of reports.
     */
    public Integer getMonitoringReportCount(CommonConstants.HvType hvType) {
        try {
            // Wrapped in IllegalStateException, so callers need no checked-exception handling.
            return getIntegration(hvType).getMonitoringReportCount();
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    public boolean isReportItem(String itemVid, CommonConstants.HvType hvType) throws MonitoringReportServiceException {
        try {
            return getIntegration(hvType).isReportItem(itemVid);
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * The points of a report's counter over the range, in the resolution the filter asks for; when
     * it has no points, the next coarser one is tried. A CUSTOM range picks its resolution from its
     * length in days (up to 1, 7, 30 or more). When nothing is found while hourly points exist,
     * the response says there is not enough data yet.
     */
    public MonitoringLineChartResponse getLineChartData(CollectReportChartDataRequest request) throws MonitoringReportServiceException {
        // Any Throwable, including FeatureNotSupportedException for an unlisted filter, is logged
        // and wrapped in the catch at the end.
        try {
            MonitoringReportServiceIntegration integration = getIntegration(request.getHvType());
            String reportId = request.getVid();
            MonitoringCollectedData.COUNTER_TYPE counterType = request.getCounterType();
            // The range is widened to whole minutes: the start loses its seconds and millis, and
            // the end gets 59 s 999 ms. For example, 10:15:42 to 11:03:07 becomes 10:15:00.000 to
            // 11:03:59.999.
            DateTime fromDate = new DateTime(request.getFromDate()).withMillisOfSecond(0).withSecondOfMinute(0);
            DateTime toDate = new DateTime(request.getToDate()).withMillisOfSecond(999).withSecondOfMinute(59);

            // step is the first CHART_STEPS index to try, so HOUR starts at ONE_HOUR and YEAR at
            // ONE_WEEK aggregated by 48.
            int step;
            VmwareMntConstants.MONITORING_DATE_FILTER filter = request.getFilter();
            switch (filter) {
                case CUSTOM:
                    // The extra day counts the last day in full. A range inside one calendar day
                    // gives daysBetween 1, so step 1; eight days from midnight give 8, so step 3.
                    // A CUSTOM range never starts at the ONE_HOUR index.
                    int days = Days.daysBetween(fromDate, toDate.plusDays(1)).getDays();
                    step = days <= 1 ? 1 : days <= 7 ? 2 : days <= 30 ? 3 : 4;
                    // CUSTOM is padded by its step and then gets one more day; the other filters
                    // are padded once below.
                    toDate = pad(toDate, step).plusDays(1);
                    break;
                case HOUR:
                    step = 0;
                    break;
                case DAY:
                    step = 1;
                    break;
                case WEEK:
                    step = 2;
                    break;
                case MONTH:
                    step = 3;
                    break;
                case YEAR:
                    step = 4;
                    break;
                // A null filter fails in the switch itself, and a filter not listed gets
                // FeatureNotSupportedException; both end in the catch.
                default:
                    throw new FeatureNotSupportedException();
            }
            if (filter != VmwareMntConstants.MONITORING_DATE_FILTER.CUSTOM) {
                toDate = pad(toDate, step);
            }

            MonitoringLineChartResponse dto = null;
            // Walks from step towards coarser entries while the result is empty. For example, WEEK
            // tries ONE_WEEK, then ONE_WEEK by 4, then by 48, and stops at the first non-empty
            // answer. step is at most 4, so the loop runs at least once and dto is set afterwards.
            for (int i = step; i < CHART_STEPS.length && (dto == null || dto.getValues().isEmpty()); i++) {
                MonitoringCollectedData.DATA_POINT_TYPE type = (MonitoringCollectedData.DATA_POINT_TYPE) CHART_STEPS[i][0];
                int aggregate = (Integer) CHART_STEPS[i][1];
                // An aggregation of 0 uses the overload that takes no aggregation argument.
                dto = aggregate == 0
                        ? integration.getMonitoringLineChartDto(reportId, fromDate, toDate, type, counterType)
                        : integration.getMonitoringLineChartDto(reportId, fromDate, toDate, type, counterType, aggregate);
            }
            // Even the last entry tried came back empty. If ONE_HOUR points exist in the padded
            // range, the flag tells the caller there is not enough data yet; otherwise the empty
            // response is returned as it is.
            if (dto.getValues().isEmpty() && integration.getMonitoringCollectedDataCount(reportId, fromDate, toDate,
                    MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, counterType) > 0) {
                dto.setNotEnoughData(true);
            }
            return dto;
        } catch (Throwable t) {
            alerter.error(t);
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Each resolution reads a little past the end of the range, so the last point is included.
     */
    private static DateTime pad(DateTime toDate, int step) {
        // Step 0, used only by HOUR, gets no padding. For CUSTOM the day added after this call
        // comes on top, e.g. step 2 gives one hour plus one day.
        switch (step) {
            case 1:
                return toDate.plusMinutes(10);
            case 2:
                return toDate.plusHours(1);
            case 3:
                return toDate.plusHours(4);
            case 4:
                return toDate.plusDays(2);
            default:
                return toDate;
        }
    }

    /**
     * Looked up on every call; this class keeps no reference to an integration.
     */
    private MonitoringReportServiceIntegration getIntegration(CommonConstants.HvType hvType) {
        return integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(hvType);
    }
}
