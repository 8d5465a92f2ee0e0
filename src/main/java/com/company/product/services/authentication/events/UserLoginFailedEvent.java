/*
 * Event recording a failed login. It keeps the username and describes the attempt with the
 * username, whether a password was given, and the reason.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
		id = "user.login.failed",
		uuid = "8A9E9EF63CFDB640013CFDB640690000",
		isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class UserLoginFailedEvent extends AbstractEvent {

	private String username;

	// The password is neither stored nor shown: only the result of password != null reaches the
	// description, rendered by RenderingUtils.prettyBoolean, while the username goes through
	// RenderingUtils.prettyEmpty.
	public UserLoginFailedEvent(@N String username, @N String password, String reason) {
		this.username = username;
		setL7Title("event.user.login.failed.title");
		setL7Description("event.user.login.failed.text", RenderingUtils.prettyEmpty(username), RenderingUtils.prettyBoolean(password != null), getReason(reason));
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
