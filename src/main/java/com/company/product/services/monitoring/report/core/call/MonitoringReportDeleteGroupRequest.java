/*
 * Carries the inputs of a delete-group call: an HvType, an identifier and a Boolean flag, each set
 * through a setter that returns this for chaining.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants.HvType;

/**
 * Monitoring report delete group request
 *
 */
public class MonitoringReportDeleteGroupRequest {
    private HvType hvType;
    private String vid;
    /**
     * A boxed Boolean, so it has three states. If it is never set, getIsDeleteReport returns null,
     * and unboxing that to boolean throws NullPointerException.
     */
    private Boolean isDeleteReport;

    public HvType getHvType() {
        return hvType;
    }

    public String getVid() {
        return vid;
    }

    public Boolean getIsDeleteReport() {
        return isDeleteReport;
    }

    public MonitoringReportDeleteGroupRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringReportDeleteGroupRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public MonitoringReportDeleteGroupRequest setIsDeleteReport(Boolean isDeleteReport) {
        this.isDeleteReport = isDeleteReport;
        return this;
    }
}
