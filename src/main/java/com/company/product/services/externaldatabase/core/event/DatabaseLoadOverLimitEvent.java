/*
 * Event built from fixed localisation keys for its title and description, with no message
 * arguments. It is declared non-transient and, alone among the database events here, unique =
 * true; it accepts info, error and warning severities.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "03650942081B42879B11D4B8AA02C2D9", id = "edb5", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING })
public class DatabaseLoadOverLimitEvent extends AbstractEvent {

    public DatabaseLoadOverLimitEvent() {
        setL7Title ("event.externaldatabase.database.performance.not.capability.title");
        setL7Description("event.externaldatabase.database.performance.not.capability.text");
    }

}
