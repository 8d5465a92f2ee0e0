/*
 * Builds a non-dismissible licensing alarm stating that the license has expired and a grace period
 * is active. The description embeds a short relative rendering of the given time and the product
 * sales email; the title takes no arguments.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

/**
 * Event for license is expired and grace period is activated.
 */
@EventObject(uuid = "A7A52F23773F4F3CB9EF3E380F81F9CE", id = "lic16",
        dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class LicenseExpiredAndGracePeriodActivatedAlarm extends AbstractJobEvent {

    public LicenseExpiredAndGracePeriodActivatedAlarm(final BrandingResolver brandingResolver, final DateTime when) {
        // Used only in the description; the time is not rendered in any other form here.
        final String dateRelated = RenderingUtils.dateStrShortRelated(when);

        setL7Title("notification.lic16.title");

        setL7Description("notification.lic16.text",
                dateRelated,
                brandingResolver.getProductSalesEmail());
    }

}
