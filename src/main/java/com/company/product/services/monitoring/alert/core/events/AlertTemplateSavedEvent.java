/*
 * Event object for a saved alert template, carrying that template's id and its HvType. The
 * @EventObject annotation gives it a fixed uuid and id, marks it transient and silent, and lists
 * INFO, ERROR and WARNING as its severities. The constructor fills the localised title and
 * description.
 */
package com.company.product.services.monitoring.alert.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "B7C28024760311EDA1EB0242AC120002",
        id = "alertTemplateSave",
        isTransient = true,
        isSilent = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AlertTemplateSavedEvent extends AbstractEvent {
    private Long templateId;
    private CommonConstants.HvType hvType;

    // The id is a boxed Long, so a null id is accepted and stored as given.
    public AlertTemplateSavedEvent(Long templateId, CommonConstants.HvType hvType) {
        this.templateId = templateId;
        this.hvType = hvType;
        // Title and description get the same message key.
        setL7Title("monitoring.alerttemplate.event.di.saved.data.text");
        setL7Description("monitoring.alerttemplate.event.di.saved.data.text");
    }

    public Long getTemplateId() {
        return templateId;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }
}
