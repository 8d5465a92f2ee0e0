/*
 * Builds a non-dismissible licensing alarm stating that the license cannot be used, pointing the
 * reader to the product sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event for license cannot be used.
 */
@EventObject(uuid = "8A9E9EF43E0E5BE2013E0E5BE26F2314", id = "lic4",
        dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class LicenseCannotBeUsedAlarm extends AbstractEvent {

    public LicenseCannotBeUsedAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.lic4.title");
        // The sales email is looked up from the branding resolver once, during construction, and
        // is the description's only argument.
        setL7Description("notification.lic4.text", brandingResolver.getProductSalesEmail());
    }

}
