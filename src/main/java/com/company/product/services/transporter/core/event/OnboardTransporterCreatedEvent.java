/*
 * Declares a non-transient event with id transporter.onboard.created that allows info, warning and
 * error severities. Its argument-free constructor sets a title key and a description key with no
 * values to fill. It carries no job info or resource parameters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EF13DA1CCB5013DA1CCDB4E0001",
	id = "transporter.onboard.created", 
	isTransient = false,
	supportedSeverities = {
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.WARNING,
			PlatformEventConstants.SEVERITY.ERROR
	})
public class OnboardTransporterCreatedEvent extends AbstractEvent {
	public OnboardTransporterCreatedEvent() {
		setL7Title("event.tr.onboard.created.title");
		setL7Description("event.tr.onboard.created.text");  
	}
}
