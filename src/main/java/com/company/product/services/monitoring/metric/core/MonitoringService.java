/*
 * Gives callers one entry point for monitoring data, whatever the hypervisor. Most query methods
 * look up the MonitoringServiceIntegration registered for the request's HvType through
 * integrationLocatorService, delegate to it and wrap any Throwable in MonitoringServiceException.
 * The line chart path adds its own logic: it picks a data point resolution from the date filter,
 * widens the end date and falls back to coarser or aggregated data when a query returns no values.
 * The radial bar path turns raw byte values into display text. The alarm helpers clear matching
 * earlier alarms before raising a new one, and the remove methods delete stored
 * MonitoringMetricSummary rows for one discovery item vid through gr.
 */
package com.company.product.services.monitoring.metric.core;

import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.monitoring.metric.core.call.CollectChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectDonutChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectHorizontalBarChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.metric.core.call.FirstTimeDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.RadialBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.core.events.EventError277;
import com.company.product.services.monitoring.metric.core.events.EventError278;
import com.company.product.services.monitoring.metric.core.events.EventError335;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.RenderingUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("MonitoringService")
public class MonitoringService {
    /**
     * Receives the errors logged by saveMonitoring and by both line chart helpers, and holds the
     * alarms that the resetAndGenerate methods clear and raise.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GenericResolver gr;

    /**
     * Hands the whole request to the integration for its HvType. Unlike most lookups here, it logs
     * the failure to the alerter before rethrowing it wrapped.
     */
    public void saveMonitoring(SaveMonitoringRequest request) throws MonitoringServiceException {
        try {
            this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).save(request);
        } catch (Throwable t) {
            this.alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Delegates to the hvType integration. Errors are wrapped but not logged here, as in the other
     * plain lookups below.
     */
    public GetMonitoringResponse getMonitoringDto(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringDto();
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Builds radial bar chart content from the ONE_HOUR data point of the requested counter. It
     * returns null when the integration has no data, so callers must handle a null response.
     */
    public RadialBarChartResponse getRadialBarChartData(CollectChartDataRequest request) throws MonitoringServiceException {
        try {
            MonitoringCollectedDataDto mntData = this.getCollectedMonitoringRadialBarChartDto(request.getVid(), request.getHvType(), MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, request.getCounterType());
            if (mntData == null) {
                return null;
            } else {
                // The value and availability are copied as they are; the two optional byte fields
                // below only add text.
                RadialBarChartResponse dto = (new RadialBarChartResponse()).setValue(mntData.getValue()).setAvailable(mntData.isAvailable());
                // value1 becomes the main description, shown as a readable byte size through
                // RenderingUtils.prettyBytes.
                if (mntData.getValue1() != null) {
                    dto.setDescription(RenderingUtils.prettyBytes(mntData.getValue1()));
                }

                if (mntData.getValue2() != null) {
                    // description1 is set whenever value2 is present, but it stays empty when
                    // value2 is 0, so a zero total shows no text rather than a formatted zero.
                    String description1 = "";
                    if (!mntData.getValue2().equals(0L)) {
                        // The localized pattern receives the raw value and the pretty-printed
                        // value2 as its two arguments.
                        description1 = Lang.get("monitoring.services.format.chart.gb.description", new Object[]{mntData.getValue(), RenderingUtils.prettyBytes(mntData.getValue2())});
                    }

                    dto.setDescription1(description1);
                }

                return dto;
            }
        } catch (Throwable t) {
            // Any failure, including one from the lookup, is wrapped without being logged.
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Picks which stored resolution to chart from the filter and returns the first non-empty
     * result. When every attempt is empty, it marks notEnoughData if raw hourly points exist. The
     * toDate padding and the fallback order differ between CUSTOM and the preset filters, so
     * changes to one should be checked against the other.
     */
    public MonitoringLineChartResponse getLineChartData(CollectChartDataRequest request) throws MonitoringServiceException {
        try {
            MonitoringLineChartResponse dto = new MonitoringLineChartResponse();
            String vid = request.getVid();
            MonitoringCollectedData.COUNTER_TYPE counterType = request.getCounterType();
            // Widens the range to whole minutes: fromDate drops seconds and millis, and toDate
            // moves to second 59, millisecond 999. For example, 10:15:42.300 to 10:20:05.000
            // becomes 10:15:00.000 to 10:20:59.999.
            DateTime fromDate = (new DateTime(request.getFromDate())).withMillisOfSecond(0).withSecondOfMinute(0);
            DateTime toDate = (new DateTime(request.getToDate())).withMillisOfSecond(999).withSecondOfMinute(59);
            VmwareMntConstants.MONITORING_DATE_FILTER filter = request.getFilter();
            // Aggregation counts passed to the ONE_WEEK queries in the month and year steps.
            int aggregatedNumberMonth = 4;
            int aggregatedNumberYear = 48;
            // Set once a case finds no values and falls through, so the next case skips its own
            // toDate padding; only the case entered first pads toDate.
            boolean fromNoData = false;
            // When a resolution yields no values, fall through to the next coarser one
            switch(filter) {
                case CUSTOM:
                    MonitoringCollectedData.DATA_POINT_TYPE filterType = null;
                    // daysBetween counts whole days up to toDate plus one day. From 00:00 to 23:59
                    // on the same day this gives 1 and selects ONE_DAY; from 00:00 on the 1st to
                    // 23:59 on the 3rd it gives 3 and selects ONE_WEEK.
                    int betweenDays = Days.daysBetween(fromDate, toDate.plusDays(1)).getDays();
                    // Each span band pads toDate by its own margin: 10 minutes for one day or
                    // less, 1 hour up to 7 days, 4 hours up to 30 days and 2 days beyond that.
                    if (betweenDays > 1 && betweenDays <= 7) {
                        toDate = toDate.plusHours(1);
                        filterType = MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK;
                    } else if (betweenDays > 7 && betweenDays <= 30) {
                        toDate = toDate.plusHours(4);
                        filterType = MonitoringCollectedData.DATA_POINT_TYPE.ONE_MONTH;
                    } else if (betweenDays > 30) {
                        toDate = toDate.plusDays(2);
                        filterType = MonitoringCollectedData.DATA_POINT_TYPE.ONE_YEAR;
                    } else {
                        toDate = toDate.plusMinutes(10);
                        filterType = MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY;
                    }

                    // Every CUSTOM query adds one more day to the padded toDate. Each band tries
                    // its own resolution first and then the coarser steps in the same order as the
                    // preset ladder.
                    if (filterType == MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY) {
                        dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), filterType, counterType);
                        if (dto.getValues().size() == 0) {
                            dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType);
                        }

                        if (dto.getValues().size() == 0) {
                            dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        }

                        if (dto.getValues().size() == 0) {
                            dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (filterType == MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK) {
                        dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), filterType, counterType);
                        if (dto.getValues().size() == 0) {
                            dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        }

                        if (dto.getValues().size() == 0) {
                            dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (filterType == MonitoringCollectedData.DATA_POINT_TYPE.ONE_MONTH) {
                        // No query uses ONE_MONTH or ONE_YEAR points; longer spans read ONE_WEEK
                        // points with the month or year aggregation count instead.
                        dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                        if (dto.getValues().size() == 0) {
                            dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                        }
                    } else if (filterType == MonitoringCollectedData.DATA_POINT_TYPE.ONE_YEAR) {
                        dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate.plusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                    }
                    // The CUSTOM ladder stops after the year aggregation, and an empty result goes
                    // on to the hourly count check below.
                    break;
                // The preset cases form one fall-through ladder, HOUR, DAY, WEEK, MONTH, YEAR:
                // each breaks on a non-empty result, otherwise sets fromNoData and drops into the
                // next. HOUR queries the normalized range with no padding.
                case HOUR:
                    dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, counterType);
                    if (dto.getValues().size() != 0) {
                        break;
                    }

                    fromNoData = true;
                case DAY:
                    // The padding applies only when DAY is the selected filter; coming from HOUR,
                    // the range stays as it is. For DAY, 10:00:59.999 becomes 10:10:59.999.
                    if (!fromNoData) {
                        toDate = toDate.plusMinutes(10);
                    }

                    dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY, counterType);
                    if (dto.getValues().size() != 0) {
                        break;
                    }

                    fromNoData = true;
                case WEEK:
                    // Entered directly, WEEK adds one hour; MONTH below adds four hours and YEAR
                    // two days, each only when it is the selected filter.
                    if (!fromNoData) {
                        toDate = toDate.plusHours(1);
                    }

                    dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType);
                    if (dto.getValues().size() != 0) {
                        break;
                    }

                    fromNoData = true;
                case MONTH:
                    if (!fromNoData) {
                        toDate = toDate.plusHours(4);
                    }

                    // MONTH and YEAR reuse the ONE_WEEK point type with an aggregation count
                    // rather than a resolution of their own.
                    dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberMonth);
                    if (dto.getValues().size() != 0) {
                        break;
                    }

                    fromNoData = true;
                case YEAR:
                    if (!fromNoData) {
                        toDate = toDate.plusDays(2);
                    }

                    dto = this.getCollectedMonitoringLineChartDto(vid, request.getHvType(), fromDate, toDate, MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK, counterType, aggregatedNumberYear);
                    // YEAR is the last step, so its result is kept even when it is empty.
                    break;
                // A filter outside these cases throws FeatureNotSupportedException, which the
                // catch below wraps. A null filter makes the switch throw NullPointerException,
                // which is also wrapped.
                default:
                    throw new FeatureNotSupportedException();
            }

            // When every attempt came back empty, raw ONE_HOUR points are counted from fromDate to
            // the current toDate. Any count above zero means data exists but is too sparse to
            // chart, and the response says so. For CUSTOM, this toDate lacks the extra day added
            // to the chart queries.
            if (dto.getValues().size() == 0) {
                MonitoringCollectedData.DATA_POINT_TYPE dpt = MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR;
                int dataCount = this.getMonitoringCollectedDataCount(vid, request.getHvType(), fromDate, toDate, dpt, counterType);
                if (dataCount > 0) {
                    dto.setNotEnoughData(true);
                }
            }

            return dto;
        } catch (Throwable t) {
            // Failures from the two line chart helpers are logged to the alerter inside those
            // helpers before they reach this catch.
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Fetches line chart values at one resolution from the hvType integration. Failures are logged
     * to the alerter and wrapped.
     */
    private MonitoringLineChartResponse getCollectedMonitoringLineChartDto(String vid, CommonConstants.HvType hvType, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceException {
        try {
            MonitoringLineChartResponse dto = this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType);
            return dto;
        } catch (Throwable t) {
            this.alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Works like the overload above but also passes aggregateNumber, which getLineChartData pairs
     * with ONE_WEEK points for its month and year steps.
     */
    private MonitoringLineChartResponse getCollectedMonitoringLineChartDto(String vid, CommonConstants.HvType hvType, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType, int aggregateNumber) throws MonitoringServiceException {
        try {
            MonitoringLineChartResponse dto = this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType, aggregateNumber);
            return dto;
        } catch (Throwable t) {
            this.alerter.error(t);
            throw new MonitoringServiceException(t);
        }
    }

    public int getMonitoringItemCount(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringItemCount();
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Passes the whole request to the integration named by its HvType and returns that
     * integration's list as it is.
     */
    public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).collectValidDates(request);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Answers for the hvType integration as a whole, not for a single vid; isMonitoringItem below
     * checks one vid.
     */
    public boolean isExistedMonitoredItem(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).isExistedMonitoredItem();
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    public List<String> getMonitoredContainerVids(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoredContainerVids();
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Clears alarms matched by the item's id and rParam, then raises EventError277 from the
     * MONITORING source. The removal runs first so it cannot also remove the alarm just raised.
     * There is no try here, so alerter failures propagate unwrapped.
     */
    public void resetAndGenerateEventError277(ItemMonitorable itemMonitorable, long rParam) {
        this.alerter.removeAlarmsByLRParam(itemMonitorable.getId(), rParam);
        this.alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError277(itemMonitorable, rParam));
    }

    /**
     * Uses the same clear-then-raise order as for 277, with the reason carried in EventError278.
     */
    public void resetAndGenerateEventError278(ItemMonitorable itemMonitorable, long rParam, String reason) {
        this.alerter.removeAlarmsByLRParam(itemMonitorable.getId(), rParam);
        this.alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError278(itemMonitorable, rParam, reason));
    }

    /**
     * Clears every alarm of the EventError335 class, whatever its NAME_TYPE, before raising a new
     * one for typeName.
     */
    public void resetAndGenerateEventError335(EventError335.NAME_TYPE typeName) {
        this.alerter.removeAlarmsWithName(new Class[]{EventError335.class});
        this.alerter.alarmError(EventConstants.SOURCE.MONITORING, new EventError335(typeName));
    }

    public boolean isMonitoringItem(String vid, CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).isMonitoringItem(vid);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Counts stored points in the range at one resolution; getLineChartData uses it only to decide
     * notEnoughData.
     */
    private int getMonitoringCollectedDataCount(String vid, CommonConstants.HvType hvType, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringCollectedDataCount(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).getFirstDateTimeCollectedData(request);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Called by getRadialBarChartData with ONE_HOUR. It may return null, and that method checks
     * for this.
     */
    private MonitoringCollectedDataDto getCollectedMonitoringRadialBarChartDto(String vid, CommonConstants.HvType hvType, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getCollectedMonitoringRadialBarChartDto(vid, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    public MonitoringSummaryDto getMonitoringSummary(CommonConstants.HvType hvType) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType).getMonitoringSummary();
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Only the item type from the request reaches the integration; the HvType serves just to pick
     * it.
     */
    public MonitoringDonutChartResponse getInfraDonutChartData(CollectDonutChartDataRequest request) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).getInfraDonutChartData(request.getItemType());
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    public HorizontalBarChartResponse getInfraHorizontalBarChartData(CollectHorizontalBarChartDataRequest request) throws MonitoringServiceException {
        try {
            return this.integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType()).getInfraHorizontalBarChartData(request.getItemType());
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Passes alternating attribute name and value pairs to gr.getMultipleByAttribute to select the
     * PHYSICAL_CPU summaries of this discovery item vid, then passes them to gr.removeAndFlush.
     */
    public void removeHostCpuUsageSummary(String diVid) throws MonitoringServiceException {
        try {
            List<MonitoringMetricSummary> metricSummaries = this.gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU, "discoveryItemVid", diVid});
            this.gr.removeAndFlush(metricSummaries);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Same query and removal as removeHostCpuUsageSummary, for PHYSICAL_MEMORY.
     */
    public void removeHostMemoryUsageSummary(String diVid) throws MonitoringServiceException {
        try {
            List<MonitoringMetricSummary> metricSummaries = this.gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY, "discoveryItemVid", diVid});
            this.gr.removeAndFlush(metricSummaries);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Same query and removal, for HOST_USAGE.
     */
    public void removeHostUsageSummary(String diVid) throws MonitoringServiceException {
        try {
            List<MonitoringMetricSummary> metricSummaries = this.gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE, "discoveryItemVid", diVid});
            this.gr.removeAndFlush(metricSummaries);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Runs the three host removals in the order CPU, memory, host usage. A failure stops the
     * remaining ones, and nothing here undoes the earlier removals.
     */
    public void removeHostSummary(String diVid) throws MonitoringServiceException {
        try {
            this.removeHostCpuUsageSummary(diVid);
            this.removeHostMemoryUsageSummary(diVid);
            this.removeHostUsageSummary(diVid);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Same query and removal, for VM_USAGE.
     */
    public void removeVmSummary(String diVid) throws MonitoringServiceException {
        try {
            List<MonitoringMetricSummary> metricSummaries = this.gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", MonitoringMetricSummary.REPORT_TYPE.VM_USAGE, "discoveryItemVid", diVid});
            this.gr.removeAndFlush(metricSummaries);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Same query and removal, for DATASTORE_USAGE.
     */
    public void removeDatastoreUsageSummary(String diVid) throws MonitoringServiceException {
        try {
            List<MonitoringMetricSummary> metricSummaries = this.gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE, "discoveryItemVid", diVid});
            this.gr.removeAndFlush(metricSummaries);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Same query and removal, for DATASTORE_CAPACITY.
     */
    public void removeDatastoreCapacitySummary(String diVid) throws MonitoringServiceException {
        try {
            List<MonitoringMetricSummary> metricSummaries = this.gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY, "discoveryItemVid", diVid});
            this.gr.removeAndFlush(metricSummaries);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Removes capacity first, then usage; a failure in the first skips the second.
     */
    public void removeDataStoreSummary(String diVid) throws MonitoringServiceException {
        try {
            this.removeDatastoreCapacitySummary(diVid);
            this.removeDatastoreUsageSummary(diVid);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Leaves out the type pair, so every summary of this discovery item vid is removed whatever
     * its type, covering what the host, VM and datastore removals do separately.
     */
    public void removeMetricSummary(String diVid) throws MonitoringServiceException {
        try {
            List<MonitoringMetricSummary> metricSummaries = this.gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, new Object[]{"discoveryItemVid", diVid});
            this.gr.removeAndFlush(metricSummaries);
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }
}
