/*
 * Raises the lic18 monitoring hard limit-violation alarm, whose description takes only the sales
 * email passed in.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "1D5960B01C1A11EBADC10242AC120002",
        id = "lic18",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MonitoringLimitViolationHardLic18Alarm extends AbstractEvent {

    // Holds the same string as the annotation's id; the two are separate literals, so editing one
    // does not update the other.
    public static final String NAME = "lic18";

    public MonitoringLimitViolationHardLic18Alarm(String salesEmail) {
        super();
        setL7Title("notification.lic18.title");
        setL7Description("notification.lic18.text", salesEmail);
    }

}
