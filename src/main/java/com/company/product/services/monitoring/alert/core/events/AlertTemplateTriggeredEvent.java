/*
 * Event object for triggered alert templates, carrying the alert history DTOs and their HvType.
 * The @EventObject annotation gives it a fixed uuid and id, marks it transient and silent, and
 * lists INFO, ERROR and WARNING as its severities. Its constructor sets the localised title and
 * description.
 */
package com.company.product.services.monitoring.alert.core.events;

import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(
        uuid = "CB140F68A5F011EDAFA10242AC120002",
        id = "alertTemplateTriggered",
        isTransient = true,
        isSilent = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AlertTemplateTriggeredEvent extends AbstractEvent {
    private List<AlertHistoryDto> alertHistoryDtos;
    private CommonConstants.HvType hvType;

    public AlertTemplateTriggeredEvent(List<AlertHistoryDto> dtos, CommonConstants.HvType hvType) {
        // The list reference is kept as passed, so later changes to the caller's list show through
        // getAlertHistoryDtos().
        alertHistoryDtos = dtos;
        this.hvType = hvType;
        // Title and description get the same message key.
        setL7Title("monitoring.alerttemplate.event.di.triggered.text");
        setL7Description("monitoring.alerttemplate.event.di.triggered.text");
    }

    public List<AlertHistoryDto> getAlertHistoryDtos() {
        return alertHistoryDtos;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
