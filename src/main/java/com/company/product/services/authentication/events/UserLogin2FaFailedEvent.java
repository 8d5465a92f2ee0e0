/*
 * Event raised when a two-factor login step fails. It keeps the username in a field and shows it
 * with the reason in its description.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
		id = "user.login2fa.failed",
		uuid = "8A9E9EF63CFDB640013CFDB640690000",
		isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class UserLogin2FaFailedEvent extends AbstractEvent {

	private String username;

	// The description receives the username after RenderingUtils.prettyEmpty, while the field
	// keeps the raw value; the reason goes through the inherited getReason.
	public UserLogin2FaFailedEvent(@N String username, String reason) {
		this.username = username;
		setL7Title("event.user.login.twofa.failed.title");
		setL7Description("event.user.login.twofa.failed.text", RenderingUtils.prettyEmpty(username), getReason(reason));
	}

	public String getUsername() {
		return username;
	}

	// Changing the username later updates only the field, not the description already built in the
	// constructor.
	public void setUsername(String username) {
		this.username = username;
	}

}
