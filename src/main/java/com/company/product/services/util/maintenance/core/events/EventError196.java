/*
 * Persistent event with id "error196" that the user cannot dismiss, allowed warning or error
 * severity. Its title and text come from localization keys, each filled with the current product
 * name.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

@EventObject(uuid = "1B1111814F0CC378014F0CD160820005", id = "error196", dismissible = false, isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError196 extends AbstractEvent {
    // The product name is read once and passed as the argument to both the title and the
    // description keys.
    public EventError196() {
        String productName = VersionService.getProductVersion().getProductName();
        this.setL7Title("notification.error196.title", productName);
        this.setL7Description("notification.error196.text", productName);
    }
}
