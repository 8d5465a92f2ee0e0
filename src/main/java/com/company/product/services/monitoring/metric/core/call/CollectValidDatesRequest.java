/*
 * Chainable request holding a vid, its HvType, from and to Long bounds and a counter type. The
 * counter type comes from its own nested enum of four constants. Every field starts null.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;

public class CollectValidDatesRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    private Long fromDate;
    private Long toDate;

    /**
     * Typed by the nested enum below rather than MonitoringCollectedData.COUNTER_TYPE, so a value
     * from one enum cannot be assigned to the other without conversion.
     */
    private COUNTER_TYPE counterType;

    /**
     * Four average-usage counters. The static modifier is already implied for a nested enum, so it
     * has no extra effect.
     */
    public static enum COUNTER_TYPE {
        CPU_USAGE_AVERAGE,
        MEMORY_USAGE_AVERAGE,
        DISK_USAGE_AVERAGE,
        CPU_USAGEMHZ_AVERAGE;
    }


    public String getVid() {
        return vid;
    }

    public CollectValidDatesRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public CollectValidDatesRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Long getFromDate() {
        return fromDate;
    }

    /**
     * The bounds are boxed and unchecked: null is allowed, and fromDate may exceed toDate.
     */
    public CollectValidDatesRequest setFromDate(Long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public Long getToDate() {
        return toDate;
    }

    public CollectValidDatesRequest setToDate(Long toDate) {
        this.toDate = toDate;
        return this;
    }

    public COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public CollectValidDatesRequest setCounterType(COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }
}
