/*
 * Raises the lic7 incompatible-license alarm with fixed title and description keys, filling the
 * description's single argument with the sales email looked up from the branding resolver.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "2A9E9EF14261D4F8014261D4F8051111",
        id = "lic7",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseIncompatibleAlarm extends AbstractEvent {

    public LicenseIncompatibleAlarm(BrandingResolver brandingResolver) {
        super();

        // Read at construction time and passed as the description's only argument; the resolver is
        // dereferenced immediately, so it must be non-null.
        String saleEmail = brandingResolver.getProductSalesEmail();
        setL7Title("notification.lic7.title");
        setL7Description("notification.lic7.text", saleEmail);
    }
}
