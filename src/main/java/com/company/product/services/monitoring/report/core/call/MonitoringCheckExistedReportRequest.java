/*
 * Holds the inputs of an existing-report check: an array of source identifiers and an HvType, set
 * by chaining setters.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants.HvType;

/**
 * Request to check existed report
 *
 */
public class MonitoringCheckExistedReportRequest {
    private String[] sourceVids;
    private HvType hvType;

    public String[] getSourceVids() {
        return sourceVids;
    }

    public HvType getHvType() {
        return hvType;
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array show through
     * getSourceVids.
     */
    public MonitoringCheckExistedReportRequest setSourceVids(String[] sourceVids) {
        this.sourceVids = sourceVids;
        return this;
    }

    public MonitoringCheckExistedReportRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }
}
