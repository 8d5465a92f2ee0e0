/*
 * Carries the inputs of a move-to-group call: an HvType, a vid and a groupVid, each set through a
 * setter that returns this for chaining.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants.HvType;

/**
 * Monitoring report move to group request
 *
 */
public class MonitoringReportMoveToGroupRequest {
    private HvType hvType;
    private String vid;
    private String groupVid;

    public HvType getHvType() {
        return hvType;
    }

    public String getVid() {
        return vid;
    }

    public String getGroupVid() {
        return groupVid;
    }

    public MonitoringReportMoveToGroupRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringReportMoveToGroupRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    /**
     * Neither vid nor groupVid is checked here, so both may be null or equal to each other.
     */
    public MonitoringReportMoveToGroupRequest setGroupVid(String groupVid) {
        this.groupVid = groupVid;
        return this;
    }
}
