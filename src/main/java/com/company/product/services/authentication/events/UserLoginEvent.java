/*
 * Event recording a successful login. The username is kept in a field and is passed, with the
 * source host, to the description.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "user.login", uuid = "2C9050822E480CC3012E480CC34F0002", isTransient = false)
public class UserLoginEvent extends AbstractEvent {

	private String username;

	public UserLoginEvent(String username, String sourceHost) {
		this.username = username;
		setL7Title("event.user.login.title");
		setL7Description("event.user.login.text", username, sourceHost);
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Setting the username afterwards leaves the earlier description text unchanged.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

}
