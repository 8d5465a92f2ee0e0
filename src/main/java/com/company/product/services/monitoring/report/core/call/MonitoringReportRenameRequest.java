/*
 * Carries the inputs of a rename call: an HvType, a vid and a name, each set through a chaining
 * setter that returns this.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants.HvType;

/**
 * Monitoring report rename request
 *
 */
public class MonitoringReportRenameRequest {
    private HvType hvType;
    private String vid;
    private String name;

    public HvType getHvType() {
        return hvType;
    }

    public String getVid() {
        return vid;
    }

    public String getName() {
        return name;
    }

    public MonitoringReportRenameRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringReportRenameRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    /**
     * The name is stored as given, with no trimming and no empty or null check.
     */
    public MonitoringReportRenameRequest setName(String name) {
        this.name = name;
        return this;
    }
}
