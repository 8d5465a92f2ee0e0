/*
 * Informational, non-transient event for listening having stopped. Its constructor sets a title
 * key and a description key parameterized with the port and the duration. The duration is passed
 * through as a long with no unit conversion.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "03650942081B42879B11D4B8AA02C2EF",
        id = "mt.msp.listen.stop",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class MspStopListeningConnectionEvent extends AbstractEvent {

    public MspStopListeningConnectionEvent(int port, long duration) {

        setL7Title("notification.mt.stop.listening.title");
        setL7Description("notification.mt.stop.listening.description", port, duration);
    }
}
