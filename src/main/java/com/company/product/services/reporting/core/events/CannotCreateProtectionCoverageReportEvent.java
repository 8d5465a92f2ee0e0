/*
 * Describes a failure to create the protection coverage report as a platform event. Unlike the
 * group and job variants, it names no subject, only a reason.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(
        uuid = "2C904F825D669C06015D669C068B0000",
        id = "reporting.protection.coverage.failed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO},
        isTransient = false
)
public class CannotCreateProtectionCoverageReportEvent extends AbstractEvent {

    public CannotCreateProtectionCoverageReportEvent(final String reason) {
        super();
        setL7Title("event.reporting.protection.coverage.failed.title");
        // The description gets only the reason, with a null reason replaced by the localized
        // common.reason.logs text before getReason formats it.
        setL7Description("event.reporting.protection.coverage.failed.text", getReason(reason != null ? reason : Lang.get("common.reason.logs")));
    }

}
