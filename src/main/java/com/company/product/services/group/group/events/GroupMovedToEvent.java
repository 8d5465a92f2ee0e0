/*
 * Builds the info-level event recording the parent a group was placed under. moveToGroup publishes
 * it before the matching moved-from event.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;

@EventObject(
	uuid="2C90509E78E9A2AA0178E9A2AA410000", 
	id="group.moved.to",
	supportedSeverities=PlatformEventConstants.SEVERITY.INFO
)
public class GroupMovedToEvent extends AbstractEvent {	

	public GroupMovedToEvent(Group group, @N Group newGroup) {
		super();
		// A null new parent means the group was moved to the root, so the localized root-group
		// text replaces a name.
		String newGroupName = newGroup == null ? Lang.get("common.root.group") : newGroup.getName();		
		
		// The title key takes no arguments, while the description receives the group's name and
		// then the new parent's name.
		setL7Title("event.group.moved.to.title");		
		setL7Description("event.group.moved.to.text", group.getName(), newGroupName);
	}

}
