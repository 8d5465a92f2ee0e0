/*
 * Builds a non-dismissible localized notification whose title and description both embed a short
 * relative rendering of the given time. The description also carries the time in timestamp format
 * 7, and adds the product sales email when qemuKvmExceeded is true.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

@EventObject(uuid = "8A9E9EEE423242F401423241D4305829", id = "misc1", dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class EventMisc1 extends AbstractEvent {

    public EventMisc1(BrandingResolver brandingResolver, DateTime when, boolean qemuKvmExceeded) {
        // Computed once, so the title and description show the same relative date string.
        final String dateRelated = RenderingUtils.dateStrShortRelated(when);
        setL7Title("notification.misc1.title", dateRelated);

        // The flag picks text2, which takes one more argument (the sales email), over text1.
        if (qemuKvmExceeded) {
            setL7Description("notification.misc1.text2", dateRelated,
                    when.toString(LocaleUtils.getTimestampFormat7()), brandingResolver.getProductSalesEmail());
        } else {
            setL7Description("notification.misc1.text1", dateRelated,
                    when.toString(LocaleUtils.getTimestampFormat7()));
        }
    }

}
