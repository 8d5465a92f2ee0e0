/*
 * Event for a finished migration: the constructor sets a fixed title key and a description key
 * whose only argument is the tenant name. Non-transient, with info, error and warning severities
 * allowed.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "BAE894F9608749AEA74904202946D20E", id = "edb4", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING })
public class DatabaseMigrateFinishedEvent extends AbstractEvent {

    public DatabaseMigrateFinishedEvent(String tenantName) {
        setL7Title ("event.externaldatabase.database.migrate.succeeded.title");
        // Only the description is parameterised, so the title reads the same for every tenant.
        setL7Description("event.externaldatabase.database.migrate.succeeded.text", tenantName);
    }


}
