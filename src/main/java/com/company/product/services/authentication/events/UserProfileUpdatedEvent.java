/*
 * Event announcing that a user's profile was updated. The title has no arguments, and the
 * description receives the username, which is not kept in a field.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "user.profile.updated", uuid = "2C9B70A58141EFB6018141F53CEE0002")
public class UserProfileUpdatedEvent extends AbstractEvent {

	public UserProfileUpdatedEvent(String username) {
		setL7Title("event.user.profile.updated.title");
		setL7Description("event.user.profile.updated.text", username);
	}
}
