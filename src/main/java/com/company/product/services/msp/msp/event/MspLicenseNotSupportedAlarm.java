/*
 * Non-transient event allowed at warning or error severity. Its constructor sets a title key and a
 * description key whose parameters are the product pricing URL and the sale contact passed in.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

@EventObject(uuid = "03650942081B42879B11D4B8AA02C2F1",
        id = "mt917",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MspLicenseNotSupportedAlarm extends AbstractEvent {

    public MspLicenseNotSupportedAlarm(String saleContact) {
        // Read from VersionService at construction, so the description holds the URL current when
        // the alarm is created.
        String pricingUrl = VersionService.getProductVersion().getProductPricingUrl();

        setL7Title("notification.mt917.title");
        setL7Description("notification.mt917.description", pricingUrl, saleContact);
    }
}
