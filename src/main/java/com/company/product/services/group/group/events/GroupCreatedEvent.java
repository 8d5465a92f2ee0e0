/*
 * Builds the info-level event that save publishes after it stores a new group. The group's name is
 * passed as the argument to both the title key and the description key.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;

@EventObject(
	uuid="2C90509E78D0FD8B0178D0FF99FB0002", 
	id="group.created",
	supportedSeverities=PlatformEventConstants.SEVERITY.INFO
)
public class GroupCreatedEvent extends AbstractEvent {

	/**
	 * The name is read once, at construction time, from the group given.
	 */
	public GroupCreatedEvent(Group group) {
		super();
		
		setL7Title("event.group.created.title", group.getName());
		setL7Description("event.group.created.text", group.getName());		
	}
	
}
