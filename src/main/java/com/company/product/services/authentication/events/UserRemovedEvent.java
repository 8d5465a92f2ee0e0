/*
 * Event announcing that a user was removed. The title has no arguments, and the description
 * receives the username, which is not kept in a field.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "user.removed", uuid = "2C9B70A58141EFB601814209CA2C0006")
public class UserRemovedEvent extends AbstractEvent {

	public UserRemovedEvent(String username) {
		setL7Title("event.user.removed.title");
		setL7Description("event.user.removed.text", username);
	}
}
