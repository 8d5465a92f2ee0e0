/*
 * Persistent discovery-item alarm whose title and description come ready-made from the caller and
 * are assigned straight to the inherited fields, instead of going through the localized key
 * setters the other alarms use. It supports only INFO and ERROR severities.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "TC905082323F547201323F5AAB1X0071", id = "physical.di.update.failed", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR })
public class PhysicalDiscoveryItemUpdateFailedAlarm extends AbstractEvent implements ParameterAware {

    private Long objectId;

    // The target type of this event is PhysicalDiscoveryItem
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    // Takes the item id rather than the item, so it can be raised with only an id at hand; a null
    // id passes through as the left parameter.
    public PhysicalDiscoveryItemUpdateFailedAlarm(Long diId, String title, String description) {
        this.objectId = diId;
        this.title = title;
        this.description = description;
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
