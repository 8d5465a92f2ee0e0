/*
 * Defines the non-transient event mt915, which allows info, error or warning severity and whose
 * localized title and description are both filled from the MSP host.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "mt915",
        uuid = "03650942081B42879B11D4B8AA02C2DC",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class MSPChangeCredentialDisconnectEvent extends AbstractEvent {

    public MSPChangeCredentialDisconnectEvent(String mspHost) {
        // The host is the sole format argument for both keys, so the title and the description
        // each show the same host.
        setL7Title("notification.mt915.title", mspHost);
        setL7Description("notification.mt915.description", mspHost);
    }
}
