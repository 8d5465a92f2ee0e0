/*
 * Informational, non-transient event for listening having started. Its constructor sets a title
 * key and a description key parameterized with the given port, so the port is the only value
 * carried.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "03650942081B42879B11D4B8AA02C2EE",
        id = "mt.msp.listen.start",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class MspStartListeningConnectionEvent extends AbstractEvent {

    public MspStartListeningConnectionEvent(int port) {

        setL7Title("notification.mt.start.listening.title");
        setL7Description("notification.mt.start.listening.description", port);
    }
}
