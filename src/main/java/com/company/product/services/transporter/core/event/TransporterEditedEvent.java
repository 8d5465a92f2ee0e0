/*
 * Declares an event with id transporter.edited whose title is fixed and whose description names
 * the edited host. The annotation sets only uuid and id. The class carries no resource parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "FD1910F6E91D47279532DCB731E42CF4",
	id = "transporter.edited"
	)
public class TransporterEditedEvent extends AbstractEvent {
	public TransporterEditedEvent(TransporterHost th) {
		setL7Title("event.tr.edited.title");
		setL7Description("event.tr.edited.text", th.getName());  
	}

}
