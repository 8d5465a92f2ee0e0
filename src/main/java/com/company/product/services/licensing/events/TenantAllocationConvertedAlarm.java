/*
 * Defines an alarm event registered through @EventObject under the id lic9, allowing info, warning
 * and error severities.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EF14261D4F801426251F59F0002",
        id = "lic9",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class TenantAllocationConvertedAlarm extends AbstractEvent {

	// Takes no arguments, so the title and description keys carry no parameters, unlike the other
	// licensing alarms beside it.
	public TenantAllocationConvertedAlarm() {
		setL7Title("notification.lic9.title");
		setL7Description("notification.lic9.text");
	}
}
