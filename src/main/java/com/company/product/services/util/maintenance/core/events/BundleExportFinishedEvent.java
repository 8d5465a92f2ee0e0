/*
 * Marker event with no fields of its own, declared transient under the id
 * "maintenance.export.done" and allowed only info, error or warning severity.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A838081554982D70155498A5CDE0001",
        id = "maintenance.export.done", isTransient = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
}
)
public class BundleExportFinishedEvent extends AbstractEvent {
}
