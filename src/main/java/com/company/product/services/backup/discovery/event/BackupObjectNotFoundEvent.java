/*
 * Defines a non-transient event that can be raised at info, warning or error severity, with its
 * title and description taken from message keys.
 */
package com.company.product.services.backup.discovery.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EB53A3021E1013A30318B990003",
        id = "bo.not.found",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class BackupObjectNotFoundEvent extends AbstractEvent {

    // Both names are passed, in order, as parameters of the description key. The title key takes
    // no parameters.
    public BackupObjectNotFoundEvent(String boName, String brName) {
        setL7Title("event.bo.not.found.title");
        setL7Description("event.bo.not.found.text", boName, brName);
    }
}
