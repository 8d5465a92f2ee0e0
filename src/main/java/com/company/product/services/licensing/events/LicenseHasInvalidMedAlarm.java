/*
 * Builds a licensing alarm stating that the license has an invalid MED, with the product sales
 * email as the only description argument. The annotation leaves dismissible and unique unset,
 * unlike the numbered licensing alarms in this package.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event for license has an invalid MED.
 */
@EventObject(uuid = "8A9E9EF042389AE30142389AE36A0123", id = "licensing.invalid.med",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasInvalidMedAlarm extends AbstractEvent {

    public LicenseHasInvalidMedAlarm(final BrandingResolver brandingResolver) {
        setL7Title("event.licensing.event.licensing.invalid.med.title");
        setL7Description("event.licensing.event.licensing.invalid.med.text", brandingResolver.getProductSalesEmail());
    }

}
