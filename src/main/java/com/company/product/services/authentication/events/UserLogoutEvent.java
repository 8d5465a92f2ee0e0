/*
 * Event recording a logout. The username is stored in a field and is also the only description
 * argument.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "user.logout", uuid = "2C905082322988880132298888AE0000", isTransient = false)
public class UserLogoutEvent extends AbstractEvent {

	private String username;

	public UserLogoutEvent(String username) {
		this.username = username;
		setL7Title("event.user.logout.title");
		setL7Description("event.user.logout.text", username);
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Only the field changes here; the description keeps the name given to the constructor.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

}
