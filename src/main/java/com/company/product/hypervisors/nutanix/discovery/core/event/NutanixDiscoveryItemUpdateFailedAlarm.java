/*
 * Builds an update-failed alarm from a raw item id and ready-made title and description text, set
 * directly on the inherited fields instead of through setL7Title and setL7Description; its
 * annotation allows only INFO and ERROR severities.
 */
package com.company.product.hypervisors.nutanix.discovery.core.event;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "40287D8164B2C4100164B2C4100B0000", id = "nutanix.di.update.failed", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR })
public class NutanixDiscoveryItemUpdateFailedAlarm extends AbstractEvent implements ParameterAware {

    private Long objectId;

    private static Long rParam = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM.getTypeUuid();

    // Takes the id itself rather than an item, so no item is read here and a null id simply
    // becomes a null left parameter.
    public NutanixDiscoveryItemUpdateFailedAlarm(Long diId, String title, String description) {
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
