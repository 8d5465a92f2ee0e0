/*
 * Carries a batch of report ids plus an HvType value as an event declared through the EventObject
 * annotation. The constructor fills both fields and passes one message key as both title and
 * description. Two getters expose the stored values, and there are no setters.
 */
package com.company.product.services.monitoring.report.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(uuid = "C8B4EF184EB511EDBDC30242AC120002",
		id = "monitoringReportRemove",
		isTransient = true,
		isSilent = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class MonitoringReportDeletedEvent extends AbstractEvent {

    // Holds the caller's list reference, not a copy, so later changes to that list show through
    // getIdList.
    private List<Long> idList;

    private CommonConstants.HvType hvType;

    public MonitoringReportDeletedEvent(final List<Long> idList, final CommonConstants.HvType hvType) {
        this.idList = idList;
        this.hvType = hvType;
        setL7Title("monitoring.report.event.di.deleted.data.text");
        setL7Description("monitoring.report.event.di.deleted.data.text");
    }

    public List<Long> getIdList() {
        return idList;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
