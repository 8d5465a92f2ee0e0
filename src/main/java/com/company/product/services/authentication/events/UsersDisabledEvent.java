/*
 * Event reporting disabled users. The whole list arrives as one preformatted string and becomes
 * the description's only argument, while the title is fixed.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "users.disabled", uuid = "2C9B70A58141EFB601814202007B0005")
public class UsersDisabledEvent extends AbstractEvent {

	public UsersDisabledEvent(String userList) {
		setL7Title("event.users.disabled.title");
		setL7Description("event.users.disabled.text", userList);
	}
}
