/*
 * Builds a non-dismissible licensing alarm stating that the license has expired, with no job
 * attached.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event for license has expired.
 */
@EventObject(uuid = "8A9E9EF43E0E5BE2013E0E5BE26F0000", id = "lic1",
        dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasExpiredAlarm extends AbstractEvent {

    public LicenseHasExpiredAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.lic1.title");
        // The sales email from the branding resolver is the description's only argument; the title
        // takes none.
        setL7Description("notification.lic1.text", brandingResolver.getProductSalesEmail());
    }

}
