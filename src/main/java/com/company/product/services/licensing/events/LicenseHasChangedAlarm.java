/*
 * Builds a non-dismissible, job-linked alarm stating that the license has changed, pointing the
 * reader to the product pricing URL and the sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.version.VersionService;

/**
 * Event for license has changed.
 */
@EventObject(uuid = "74E34566B8EC43E3AB8CFCD4A4F8AEF2", id = "lic15",
        dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasChangedAlarm extends AbstractJobEvent {

    public LicenseHasChangedAlarm(final Job job, final BrandingResolver brandingResolver) {
        // The pricing URL comes from the product version information via VersionService, not from
        // branding. It is the description's first argument, ahead of the sales email.
        final String pricingUrl = VersionService.getProductVersion().getProductPricingUrl();

        // Only the job id is kept, so job must be non-null.
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.lic15.title");
        setL7Description("notification.lic15.text",
                pricingUrl,
                brandingResolver.getProductSalesEmail());
    }

}
