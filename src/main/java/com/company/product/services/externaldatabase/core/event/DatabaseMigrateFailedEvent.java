/*
 * Event for a migration failure: the constructor sets a fixed title key and a description key
 * filled with the given failure reason. It is non-transient and allows info, error and warning
 * severity.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "C2CED536D06C4FB78457E130568DD15A", id = "edb2", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING })
public class DatabaseMigrateFailedEvent extends AbstractEvent {

    public DatabaseMigrateFailedEvent(String failureReason) {
        setL7Title ("event.externaldatabase.database.migrate.failed.title");
        // Only the description receives the reason; the title key takes no argument.
        setL7Description("event.externaldatabase.database.migrate.failed.text", failureReason);
    }


}
