/*
 * Event raised when a credentials reset is attempted. Its title carries the search string, and its
 * description carries the identifier plus a localized phrase.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(
		id = "user.credentials.reset.attempt",
		uuid = "8A9E9EF63CFDB640013CFE1CCFC60001",
		isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class CredentialsResetAttemptedEvent extends AbstractEvent {

	public CredentialsResetAttemptedEvent(String identifier, String searchString, boolean emailBased) {
		setL7Title("event.user.default.credentials.reset.attempt.title", searchString);
		// The emailBased flag picks which localized phrase is resolved now through Lang.get and
		// inserted after the identifier: text.1 when true, text.2 when false.
		setL7Description("event.user.default.credentials.reset.attempt.text", identifier, emailBased
				? Lang.get("event.user.default.credentials.reset.attempt.text.1") 
				: Lang.get("event.user.default.credentials.reset.attempt.text.2"));
	}
}
