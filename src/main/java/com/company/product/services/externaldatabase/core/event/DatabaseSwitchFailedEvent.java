/*
 * Event for a failed database switch. The tenant name goes into both title and description, and
 * the failure reason is added to the description only. Non-transient, supporting info, error and
 * warning severities.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8D40E67AAA7D4625A4EAF7C5D93847B9", id = "edb1", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING })
public class DatabaseSwitchFailedEvent extends AbstractEvent {

    public DatabaseSwitchFailedEvent(String tenantName, String failureReason) {
        // Unlike the other events here, the title key also receives an argument, the tenant name.
        setL7Title ("event.externaldatabase.database.switch.failed.title", tenantName);
        setL7Description("event.externaldatabase.database.switch.failed.text", tenantName, failureReason);
    }


}
