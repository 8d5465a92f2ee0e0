/*
 * Raises the lic10 license-expiry alarm for a given expiry moment, rendering that moment both as a
 * short relative phrase and as an absolute timestamp alongside the sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

@EventObject(
        uuid = "8A9E9EEE423241D401423241D4300000",
        id = "lic10",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseWillExpireAlarm extends AbstractEvent {

    public LicenseWillExpireAlarm(BrandingResolver brandingResolver, DateTime when) {
        super();
        // This RenderingUtils comes from the utils package, not the i18n one used by
        // LicenseHasNotEnoughUnitsAlarm; the relative phrase is reused for the title and as the
        // first description argument.
        String dateRelated = RenderingUtils.dateStrShortRelated(when);
        setL7Title("notification.lic10.title", dateRelated);
        // Description arguments in order: relative date, timestamp formatted with
        // LocaleUtils.getTimestampFormat7(), sales email; when must be non-null because toString
        // is called on it.
        setL7Description("notification.lic10.text",
                dateRelated, when.toString(LocaleUtils.getTimestampFormat7()), brandingResolver.getProductSalesEmail());
    }
}
