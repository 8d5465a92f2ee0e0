/*
 * Carries the inputs of one valid-dates collection call as a mutable holder: an identifier, an
 * HvType, a from/to pair of Long values and one COUNTER_TYPE. Every setter returns this, so a
 * caller can chain the calls in any order. Nothing is checked, and any field left unset stays
 * null.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants.HvType;

public class CollectValidDatesRequest {
    private String vid;
    private HvType hvType;
    private Long fromDate;
    private Long toDate;
    private COUNTER_TYPE counterType;

    /**
     * Lists four counter constants. A request names one of them, or none if setCounterType is
     * never called.
     */
    public enum COUNTER_TYPE {
        CPU_USAGE_AVERAGE, MEMORY_USAGE_AVERAGE, DISK_USAGE_AVERAGE, CPU_USAGEMHZ_AVERAGE
    }

    public String getVid() {
        return vid;
    }

    public CollectValidDatesRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public HvType getHvType() {
        return hvType;
    }

    public CollectValidDatesRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Long getFromDate() {
        return fromDate;
    }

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
