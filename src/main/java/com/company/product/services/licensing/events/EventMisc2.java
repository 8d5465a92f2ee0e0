/*
 * Builds a non-dismissible localized notification with a fixed title. Its description is text2
 * with the product sales email when qemuKvmExceeded is true, otherwise text1 with no arguments.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEE423242F401423241D3570027", id = "misc2", dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class EventMisc2 extends AbstractEvent {

    public EventMisc2(BrandingResolver brandingResolver, boolean qemuKvmExceeded) {
        setL7Title("notification.misc2.title");

        // brandingResolver is read only on this branch, so with a false flag it goes unused.
        if (qemuKvmExceeded) {
            setL7Description("notification.misc2.text2", brandingResolver.getProductSalesEmail());
        } else {
            setL7Description("notification.misc2.text1");
        }
    }

}
