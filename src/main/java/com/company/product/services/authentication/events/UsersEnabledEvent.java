/*
 * Event reporting enabled users. The whole list arrives as one preformatted string and becomes the
 * description's only argument, while the title is fixed.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "users.enabled", uuid = "2C9B70A58141EFB601814201414E0004")
public class UsersEnabledEvent extends AbstractEvent {

	public UsersEnabledEvent(String userList) {
		setL7Title("event.users.enabled.title");
		setL7Description("event.users.enabled.text", userList);
	}
}
