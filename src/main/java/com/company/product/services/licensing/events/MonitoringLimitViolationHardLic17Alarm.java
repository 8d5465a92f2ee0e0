/*
 * Raises the lic17 monitoring hard limit-violation alarm with a fixed title and a description that
 * takes an item count and the sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "1D5963A81C1A11EBADC10242AC120002",
        id = "lic17",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MonitoringLimitViolationHardLic17Alarm extends AbstractEvent {

    public MonitoringLimitViolationHardLic17Alarm(int numberItems, String salesEmail) {
        super();
        setL7Title("notification.lic17.title");
        // The count is passed as an int in first position, followed by the email.
        setL7Description("notification.lic17.text", numberItems, salesEmail);
    }
}
