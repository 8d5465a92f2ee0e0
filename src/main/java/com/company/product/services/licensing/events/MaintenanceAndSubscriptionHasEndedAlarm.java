/*
 * Raises the lic144 alarm that maintenance and subscription have ended, with fixed keys and the
 * branding resolver's sales email as the description's only argument.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EF43E0E5BE2013E0FFBE26F0022",
        id = "lic144",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceAndSubscriptionHasEndedAlarm extends AbstractEvent {

    // The alarm carries no date; the resolver must be non-null since it is dereferenced
    // immediately.
    public MaintenanceAndSubscriptionHasEndedAlarm(BrandingResolver brandingResolver) {
        super();
        setL7Title("notification.lic144.title");
        setL7Description("notification.lic144.text", brandingResolver.getProductSalesEmail());
    }

}
