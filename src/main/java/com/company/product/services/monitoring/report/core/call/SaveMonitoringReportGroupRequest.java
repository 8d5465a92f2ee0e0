/*
 * Carries the inputs for saving a report group (a vid, a name and an HvType) on top of whatever
 * AsyncSupportedRequest adds. Setters return this for chaining.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Request for save Monitoring report group request
 *
 */
public class SaveMonitoringReportGroupRequest extends AsyncSupportedRequest {
    private String vid;
    private String name;
    private HvType hvType;

    public String getVid() {
        return vid;
    }

    public String getName() {
        return name;
    }

    public HvType getHvType() {
        return hvType;
    }

    /**
     * No field is checked here. An unset vid stays null, and a null name is stored as it is.
     */
    public SaveMonitoringReportGroupRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public SaveMonitoringReportGroupRequest setName(String name) {
        this.name = name;
        return this;
    }

    public SaveMonitoringReportGroupRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }
}
