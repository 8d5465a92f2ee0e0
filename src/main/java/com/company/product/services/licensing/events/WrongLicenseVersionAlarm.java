/*
 * Defines an alarm event registered under id licensing.wrong.version whose description message key
 * takes the license version as its one parameter.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EF13D6E6A72013D6E6A72370000",
        id = "licensing.wrong.version",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class WrongLicenseVersionAlarm extends AbstractEvent {
	
	// The version string is passed through unchanged; a null value reaches setL7Description as is.
	public WrongLicenseVersionAlarm(String licenseVersion) {
		setL7Title("event.licensing.wrong.version.title");
		setL7Description("event.licensing.wrong.version.text", licenseVersion);
	}
}
