/*
 * Event object for the removal of alert templates, carrying the ids of those templates and their
 * HvType. The @EventObject annotation gives it a fixed uuid and id, marks it transient and silent,
 * and lists INFO, ERROR and WARNING as its severities. The constructor sets the localised title
 * and description.
 */
package com.company.product.services.monitoring.alert.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(
        uuid = "B7C28A92760311EDA1EB0242AC120002",
        id = "alertTemplateRemove",
        isTransient = true,
        isSilent = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AlertTemplateDeletedEvent extends AbstractEvent {
    private List<Long> idList;
    private CommonConstants.HvType hvType;

    public AlertTemplateDeletedEvent(List<Long> idsList, CommonConstants.HvType hvType) {
        // The id list reference is kept as passed, not copied.
        this.idList = idsList;
        this.hvType = hvType;

        // Title and description get the same message key.
        setL7Title("monitoring.alerttemplate.event.di.deleted.data.text");
        setL7Description("monitoring.alerttemplate.event.di.deleted.data.text");
    }

    public List<Long> getIdList() {
        return idList;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
