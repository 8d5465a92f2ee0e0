/*
 * Defines an alarm event registered under id licensing.trial.cannot.reinstall with info, warning
 * and error severities, whose description key takes one parameter.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9ED239C03D3B0139C09008C70004",
        id = "licensing.trial.cannot.reinstall",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class TrialLicenseCannotBeReinstalledAlarm extends AbstractEvent {

	// The resolver must be non-null because its product sales email is read at once and passed as
	// the description's parameter.
	public TrialLicenseCannotBeReinstalledAlarm(BrandingResolver brandingResolver) {
		setL7Title("event.licensing.event.licensing.trial.cannot.reinstall.title");
		setL7Description("event.licensing.event.licensing.trial.cannot.reinstall.text", 
				brandingResolver.getProductSalesEmail());
	}
}
