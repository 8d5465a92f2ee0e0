/*
 * Event announcing that a user was created. The username is its only argument and goes to the
 * description, while the title stays fixed.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "user.created", uuid = "2C9B70A58141EFB6018141EFB6860000")
public class UserCreatedEvent extends AbstractEvent {

	public UserCreatedEvent(String username) {
		setL7Title("event.user.created.title");
		setL7Description("event.user.created.text", username);
	}
}
