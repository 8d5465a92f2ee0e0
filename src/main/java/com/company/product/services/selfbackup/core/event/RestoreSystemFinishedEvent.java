/*
 * Builds the event for a finished restore. The description names the license of the source and of
 * the target, each by resolved type, owner name and UUID, along with the time the restore took.
 * The event is persisted rather than transient.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "477115EE5A554DDF853C27C6D8345C77",
        id = "sbk.restore.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class RestoreSystemFinishedEvent extends AbstractEvent {
    public RestoreSystemFinishedEvent(ProductLicense sourceLicense, ProductLicense targetLicense, int secondsSpent) {
        // Each license type is worked out by LicensingUtils.resolveType from the license's raw
        // type and its properties. Both licenses go through the same call, so the two are shown in
        // comparable terms.
        LicensingConstants.TYPE sourceType = LicensingUtils.resolveType(sourceLicense.getRawType(), sourceLicense.getProperties());
        LicensingConstants.TYPE targetType = LicensingUtils.resolveType(targetLicense.getRawType(), targetLicense.getProperties());
        this.setL7Title("selfbackup.event.restore.finished.title");
        // Passes seven arguments by position: source type, owner, UUID, then target type, owner,
        // UUID, then the formatted duration. The text key's placeholders must match this exact
        // order.
        this.setL7Description("selfbackup.event.restore.finished.text",
                sourceType, sourceLicense.getOwnerName(), sourceLicense.getUuid(),  // source
                targetType, targetLicense.getOwnerName(), targetLicense.getUuid(),  // target
                RenderingUtils.prettySeconds(secondsSpent));
    }
}
