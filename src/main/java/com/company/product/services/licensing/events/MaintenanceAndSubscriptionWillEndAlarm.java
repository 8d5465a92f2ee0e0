/*
 * Raises the lic133 alarm that maintenance and subscription will end, showing the end date only in
 * the title as a short relative phrase.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

@EventObject(uuid = "8A9E9EEE423242F401423241D4300011",
        id = "lic133",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceAndSubscriptionWillEndAlarm extends AbstractEvent {

    public MaintenanceAndSubscriptionWillEndAlarm(BrandingResolver brandingResolver, DateTime when) {
        super();
        // The date goes into the title alone; unlike LicenseWillExpireAlarm, the description
        // receives just the sales email and no absolute timestamp.
        String dateRelated = RenderingUtils.dateStrShortRelated(when);
        setL7Title("notification.lic133.title", dateRelated);
        setL7Description("notification.lic133.text", brandingResolver.getProductSalesEmail());
    }

}
