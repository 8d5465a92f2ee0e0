/*
 * Builds the info-level event recording the parent a group left. moveToGroup publishes it after
 * the moved-to event, using the parent captured before the move.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;

@EventObject(
	uuid="2C90509E78E9A2AA0178E9A470080001", 
	id="group.moved.from",
	supportedSeverities=PlatformEventConstants.SEVERITY.INFO
)
public class GroupMovedFromEvent extends AbstractEvent {	

	public GroupMovedFromEvent(Group group, @N Group oldGroup) {
		super();
		// A null old parent means the group sat at the root, so the localized root-group text
		// stands in for a name.
		String oldGroupName = oldGroup == null ? Lang.get("common.root.group") : oldGroup.getName();
		
		// The title key takes no arguments, while the description receives the group's name and
		// then the old parent's name.
		setL7Title("event.group.moved.from.title");		
		setL7Description("event.group.moved.from.text", group.getName(), oldGroupName);
	}

}
