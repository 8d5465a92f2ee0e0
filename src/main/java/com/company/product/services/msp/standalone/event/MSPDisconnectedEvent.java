/*
 * Defines the non-transient event mt910, which allows info, error or warning severity, with the
 * MSP host in its title and both the host and a reason in its description.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "mt910",
        uuid = "03650942081B42879B11D4B8AA02C2DA",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class MSPDisconnectedEvent extends AbstractEvent {

    public MSPDisconnectedEvent(String mspHost, String reason) {
        setL7Title("notification.mt910.title", mspHost);
        // Only the description receives the reason, after the host, so the title reads the same
        // whatever the reason.
        setL7Description("notification.mt910.description", mspHost, reason);
    }
}
