/*
 * Builds the info-level event that remove publishes once the group and its subgroups are deleted.
 * The name comes from the object the caller passed in.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;

@EventObject(
	uuid="2C90509E78D0FD8B0178D0FD8BA20000", 
	id="group.removed",
	supportedSeverities=PlatformEventConstants.SEVERITY.INFO
)
public class GroupRemovedEvent extends AbstractEvent {

	public GroupRemovedEvent(Group group) {
		super();
		
		// The group's name is the only argument given to both message keys.
		setL7Title("event.group.removed.title", group.getName());
		setL7Description("event.group.removed.text", group.getName());		
	}
}
