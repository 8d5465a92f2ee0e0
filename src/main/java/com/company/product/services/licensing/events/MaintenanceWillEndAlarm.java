/*
 * Raises the lic13 maintenance-will-end alarm, putting a short relative rendering of the end date
 * into the title and the sales email into the description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

@EventObject(uuid = "8A9E9EEE423241D401423241D4300011",
        id = "lic13",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceWillEndAlarm extends AbstractEvent {

    public MaintenanceWillEndAlarm(BrandingResolver brandingResolver, DateTime when) {
        super();
        // The end date is used only for the title; the description takes the sales email alone,
        // mirroring MaintenanceAndSubscriptionWillEndAlarm with lic13 keys.
        String dateRelated = RenderingUtils.dateStrShortRelated(when);
        setL7Title("notification.lic13.title", dateRelated);
        setL7Description("notification.lic13.text", brandingResolver.getProductSalesEmail());
    }

}
