/*
 * Event naming the domain whose group count exceeds what is supported.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
		id = "ad3",
		uuid = "8A9E9EF63CFDB640013CFE1CCFC60002",
		isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SupportedAdGroupCountExceededEvent extends AbstractEvent {

	// The domain name feeds only the title; the description key gets no arguments, so its text is
	// fixed.
	public SupportedAdGroupCountExceededEvent(String domainName) {
		setL7Title("event.ad.groups.max.support.exceed.title", domainName);
		setL7Description("event.ad.groups.max.support.exceed.text");
	}
}
