/*
 * Defines the non-transient alarm mt918, which allows only warning or error severity and whose
 * description carries the product pricing URL and a sales contact.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

@EventObject(id = "mt918",
        uuid = "03650942081B42879B11D4B8AA02C2F2",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class STLicenseNotSupportedAlarm extends AbstractEvent {

    public STLicenseNotSupportedAlarm(String saleContact) {
        // The pricing URL is looked up from the product version when the alarm is built, not
        // passed in by the caller.
        String pricingUrl = VersionService.getProductVersion().getProductPricingUrl();
        setL7Title("notification.mt918.title");
        // The title takes no arguments, while the description gets the pricing URL first and the
        // sales contact second.
        setL7Description("notification.mt918.description", pricingUrl, saleContact);
    }
}
