/*
 * Event announcing that a user was edited. The username is its only argument and goes to the
 * description, while the title stays fixed.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "user.edited", uuid = "DE0F74F6E4C8415DA071499F30CE5A02")
public class UserEditedEvent extends AbstractEvent {

	public UserEditedEvent(String username) {
		setL7Title("event.user.edited.title");
		setL7Description("event.user.edited.text", username);
	}
}
