/*
 * Carries a change to an alert template's enabled state: a vid string, an HvType value and the
 * wanted state, set through chainable setters that return this.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.constants.CommonConstants;

/**
 * Template state update alert request.
 *
 */
public class AlertTemplateStateRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    /**
     * A boxed Boolean, so it stays null when setEnable was never called, and readers must handle
     * that case apart from false.
     */
    private Boolean enable;

    public String getVid() { return vid; }
    public CommonConstants.HvType getHvType() { return hvType; }
    public Boolean getEnable() { return enable; }

    public AlertTemplateStateRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public AlertTemplateStateRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public AlertTemplateStateRequest setEnable(Boolean enable) {
        this.enable = enable;
        return this;
    }
}
