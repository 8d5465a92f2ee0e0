/*
 * Chainable request naming one vid, its HvType and a MonitoringCollectedData counter type, with a
 * time range held as from and to Long values and a date filter. Each field starts null and stays
 * null until its setter runs. toString exposes the whole request for logging.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

public class CollectChartDataRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    private MonitoringCollectedData.COUNTER_TYPE counterType;
    /**
     * Boxed Long, so either bound can be left null; nothing here checks that fromDate is not after
     * toDate.
     */
    private Long fromDate;
    private Long toDate;
    /**
     * The filter and the from/to bounds are independent fields, and no setter clears one when
     * another is set.
     */
    private VmwareMntConstants.MONITORING_DATE_FILTER filter;

    public String getVid() {
        return vid;
    }

    /**
     * Stores the argument as given, with no null or empty check.
     */
    public CollectChartDataRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public CollectChartDataRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringCollectedData.COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public CollectChartDataRequest setCounterType(MonitoringCollectedData.COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public CollectChartDataRequest setFromDate(Long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public Long getToDate() {
        return toDate;
    }

    public CollectChartDataRequest setToDate(Long toDate) {
        this.toDate = toDate;
        return this;
    }

    public VmwareMntConstants.MONITORING_DATE_FILTER getFilter() {
        return filter;
    }

    public CollectChartDataRequest setFilter(VmwareMntConstants.MONITORING_DATE_FILTER filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as the text null. The vid is wrapped in quotes, so an
        // empty vid still shows as '' and can be told apart from a null one.
        return "CollectChartDataRequest{" +
                "vid='" + vid + '\'' +
                ", hvType=" + hvType +
                ", counterType=" + counterType +
                ", fromDate=" + fromDate +
                ", toDate=" + toDate +
                ", filter=" + filter +
                '}';
    }
}
