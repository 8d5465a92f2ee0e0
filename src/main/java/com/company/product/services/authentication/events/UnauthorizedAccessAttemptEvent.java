/*
 * Event reporting repeated unauthorized access attempts for a user.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
		id = "error323",
		uuid = "8A9E9EF43E0E5BE2013E0E5BE26F0022",
		isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class UnauthorizedAccessAttemptEvent extends AbstractEvent {

	// The title takes no arguments. The description receives attempt count, user name, email, IP
	// address and minutes in that order, which must match the placeholders of its message key.
	public UnauthorizedAccessAttemptEvent(int attemptCount, String userName, String email, String ipAddress, int minutes) {
		setL7Title("notification.error323.title");
		setL7Description("notification.error323.text", attemptCount, userName, email, ipAddress, minutes);
	}
}
