/*
 * Builds the info-level event that save publishes when an existing group's name actually changes.
 * A save that keeps the same name creates no event.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;

@EventObject(
	uuid="2C90509E78D0FD8B0178D0FF7D5B0001", 
	id="group.renamed",
	supportedSeverities=PlatformEventConstants.SEVERITY.INFO
)
public class GroupRenamedEvent extends AbstractEvent {

	public GroupRenamedEvent(Group group, String oldName) {
		super();
		
		setL7Title("event.group.renamed.title");
		// The description receives the old name first and the new name second, while the title
		// takes no arguments.
		setL7Description("event.group.renamed.text", oldName, group.getName());
	}

}
