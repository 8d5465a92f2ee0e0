/*
 * Declares a non-transient event with id transporter.onboard.updated that allows info, warning and
 * error severities. The argument-free constructor sets only a title key and a description key with
 * nothing substituted. It has no job info or parameter getters.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "863B610E246543F5A27EB2ECD9D270D3",
	id = "transporter.onboard.updated", 
	isTransient = false,
	supportedSeverities = {
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.WARNING,
			PlatformEventConstants.SEVERITY.ERROR
	})
public class OnboardTransporterUpdatedEvent extends AbstractEvent {
	public OnboardTransporterUpdatedEvent() {
		setL7Title("event.tr.onboard.updated.title");
		setL7Description("event.tr.onboard.updated.text"); 
	}
}
