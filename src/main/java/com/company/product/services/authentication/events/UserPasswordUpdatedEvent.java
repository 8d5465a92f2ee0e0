/*
 * Event announcing that a user's password was updated. The title has no arguments, and the
 * description receives the username, which is not kept in a field.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "user.password.updated", uuid = "2CCDF6E5571F0A59FAF7F4D7631738FE")
public class UserPasswordUpdatedEvent extends AbstractEvent {

	public UserPasswordUpdatedEvent(String username) {
		setL7Title("event.user.password.updated.title");
		setL7Description("event.user.password.updated.text", username);
	}
}
