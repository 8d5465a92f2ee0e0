/*
 * Event stating that a scheduled report was skipped, with title and description keys under the
 * autoupdate prefix.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "46CB58ABB1E54F2F950B89C4A596ECAD",
        id = "skip.scheduled.report",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
        isTransient = false
)
public class ProductUpdateSkipScheduledReportEvent extends AbstractEvent {
    public ProductUpdateSkipScheduledReportEvent(final String reportName) {
        super();
        setL7Title("autoupdate.skip.scheduled.report.event.title");
        // The report name is the only description argument; no reason is passed, and getReason is
        // not used here.
        setL7Description("autoupdate.skip.scheduled.report.event.text", reportName);
    }
}
