/*
 * Chainable request for report chart data, holding the same six fields as the plain chart request:
 * a vid, its HvType, a MonitoringCollectedData counter type, from and to Long bounds and a date
 * filter. Each field is null until its setter runs. toString prints all of them for logging.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

public class CollectReportChartDataRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    private MonitoringCollectedData.COUNTER_TYPE counterType;
    /**
     * Boxed Long bounds may be null. No ordering between fromDate and toDate is enforced, so a
     * reversed range passes through unchanged.
     */
    private Long fromDate;
    private Long toDate;
    /**
     * Held alongside the bounds rather than replacing them; setting one does not reset the other.
     */
    private VmwareMntConstants.MONITORING_DATE_FILTER filter;

    public String getVid() {
        return vid;
    }

    public CollectReportChartDataRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    /**
     * Stores the given HvType as is; null is accepted.
     */
    public CollectReportChartDataRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringCollectedData.COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public CollectReportChartDataRequest setCounterType(MonitoringCollectedData.COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public CollectReportChartDataRequest setFromDate(Long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public Long getToDate() {
        return toDate;
    }

    public CollectReportChartDataRequest setToDate(Long toDate) {
        this.toDate = toDate;
        return this;
    }

    public VmwareMntConstants.MONITORING_DATE_FILTER getFilter() {
        return filter;
    }

    public CollectReportChartDataRequest setFilter(VmwareMntConstants.MONITORING_DATE_FILTER filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public String toString() {
        // Null fields print as the word null through string concatenation. The vid is quoted, so
        // an empty vid appears as '' while a null one appears as 'null'.
        return "CollectReportChartDataRequest{" +
                "vid='" + vid + '\'' +
                ", hvType=" + hvType +
                ", counterType=" + counterType +
                ", fromDate=" + fromDate +
                ", toDate=" + toDate +
                ", filter=" + filter +
                '}';
    }
}
