/*
 * Event for a finished database switch: the title key is fixed and the description key receives
 * the tenant name. Non-transient, with info, error and warning severities.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "666808F43B9B486994318AEFE7969471", id = "edb3", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING })
public class DatabaseSwitchFinishedEvent extends AbstractEvent {

    public DatabaseSwitchFinishedEvent(String tenantName) {
        setL7Title ("event.externaldatabase.database.switch.succeeded.title");
        // The tenant name is the only message argument; the title stays identical for every
        // tenant.
        setL7Description("event.externaldatabase.database.switch.succeeded.text", tenantName);
    }


}
