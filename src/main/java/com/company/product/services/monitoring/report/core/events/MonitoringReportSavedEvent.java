/*
 * Event carrying the id of one report and an HvType value, declared with the same transient,
 * silent and severity settings as the deletion event. The constructor stores both values and
 * passes one message key as both title and description.
 */
package com.company.product.services.monitoring.report.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "59FFBCA02CBA11EDA2610242AC120002",
        id = "monitoringReportSave",
        isTransient = true,
        isSilent = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class MonitoringReportSavedEvent extends AbstractEvent {

    private Long reportId;

    private CommonConstants.HvType hvType;

    // Neither argument is checked, so a null id or type is stored and returned as is.
    public MonitoringReportSavedEvent(Long reportId, CommonConstants.HvType hvType) {
        this.reportId = reportId;
        this.hvType = hvType;
        setL7Title("monitoring.report.event.di.saved.data.text");
        setL7Description("monitoring.report.event.di.saved.data.text");
    }

    public Long getReportId() {
        return reportId;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
