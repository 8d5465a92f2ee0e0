package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

/**
 * Chainable request naming one vid, its HvType and a MonitoringCollectedData counter type, with no
 * date range. All three fields start null and are stored exactly as passed.
 */
public class FirstTimeDataRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    /**
     * Uses the shared MonitoringCollectedData counter enum, the same type the chart requests use,
     * so one counter value can be passed to both.
     */
    private MonitoringCollectedData.COUNTER_TYPE counterType;

    public String getVid() {
        return vid;
    }

    /**
     * No validation, so a null or empty vid is stored unchanged.
     */
    public FirstTimeDataRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public FirstTimeDataRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringCollectedData.COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public FirstTimeDataRequest setCounterType(MonitoringCollectedData.COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }

}
