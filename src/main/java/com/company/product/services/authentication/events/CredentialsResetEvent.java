/*
 * Event recording the outcome of a credentials reset. The token goes in its title, and the
 * identifier and reason go in its description.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
		id = "user.credentials.reset",
		uuid = "8A9E9EF63CFDB640013CFE27E67F0002",
		isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class CredentialsResetEvent extends AbstractEvent {

	public CredentialsResetEvent(String identifier, String token, boolean success, String reason) {
		// One flag chooses both message keys, so they stay paired: success gives title1 and text1,
		// and failure gives title2 and text2.
		setL7Title(success 
				? "event.user.default.credentials.reset.title1"
				: "event.user.default.credentials.reset.title2", token);
		setL7Description(success 
				? "event.user.default.credentials.reset.text1"
				: "event.user.default.credentials.reset.text2", identifier, getReason(reason));
	}
}
