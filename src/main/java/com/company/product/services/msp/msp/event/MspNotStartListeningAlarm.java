/*
 * Non-transient event allowed at warning or error severity. Its constructor sets a fixed title key
 * and a description key parameterized with the given port, so the port number is the only varying
 * content.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "03650942081B42879B11D4B8AA02C2F0",
        id = "mt.msp.listen.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MspNotStartListeningAlarm extends AbstractEvent {

    public MspNotStartListeningAlarm(int port) {

        setL7Title("notification.mt.not.start.listening.properly.title");
        setL7Description("notification.mt.not.start.listening.properly.description", port);
    }
}
