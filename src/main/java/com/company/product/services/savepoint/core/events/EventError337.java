/*
 * Declares a persistent, unique event that can be raised with warning or error severity and does
 * not support jobs. Each new instance looks up the current product name. It stores a localized
 * title key and a description key that takes that name as its argument.
 */
package com.company.product.services.savepoint.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

@EventObject(
        uuid = "2C90509E7686B982017686C9848D0002",
        id = "error337",
        isTransient = false,
        unique = true,
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError337 extends AbstractEvent {
    public EventError337() {
        String productName = VersionService.getProductVersion().getProductName();
        setL7Title("notification.error337.title");
        setL7Description("notification.error337.text", productName);
    }

}
