/*
 * Raises the lic14 maintenance-ended alarm with fixed title and description keys, passing the
 * branding resolver's sales email as the description's single argument.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EF43E0E5BE2013E0E5BE26F0022",
        id = "lic14",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceHasEndedAlarm extends AbstractEvent {

    // Builds its text the same way as MaintenanceAndSubscriptionHasEndedAlarm, differing only in
    // using the lic14 keys.
    public MaintenanceHasEndedAlarm(BrandingResolver brandingResolver) {
        super();
        setL7Title("notification.lic14.title");
        setL7Description("notification.lic14.text", brandingResolver.getProductSalesEmail());
    }

}
