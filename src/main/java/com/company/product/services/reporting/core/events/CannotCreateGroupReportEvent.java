/*
 * Describes a failure to create a group report as a platform event, with a localized title and a
 * description that takes the group name and a reason.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

/**
 * Declared non-transient and allowed at error, warning or info severity.
 */
@EventObject(
        uuid = "8A9E9ED23B3925BC013B3930620B0001",
        id = "reporting.group.failed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO},
        isTransient = false
)
public class CannotCreateGroupReportEvent extends AbstractEvent {

    public CannotCreateGroupReportEvent(final String name, final String reason) {
        super();
        setL7Title("event.reporting.group.failed.title");
        // A null reason is replaced by the localized common.reason.logs text before getReason
        // formats it, so the description always receives a reason argument.
        setL7Description("event.reporting.group.failed.text", name, getReason(reason != null ? reason : Lang.get("common.reason.logs")));

    }
}
