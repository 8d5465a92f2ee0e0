/*
 * Persistent event recording that a user rescheduled the product update. It stores the user and
 * the new start time, but only the user's name goes into the description.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(
        uuid = "AC23C2E588094B6EA05A074E77512C47",
        id = "autoupdate.update.product.rescheduled",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class UpdateProductRescheduledEvent extends AbstractEvent {
    private User user;
    private DateTime start;

    public UpdateProductRescheduledEvent(User user, DateTime start) {
        this.user = user;
        this.start = start;
        setL7Title("autoupdate.event.update.product.rescheduled.title");
        // The user must be non-null, since getName is called here. The start time is not part of
        // the text and is reachable only through getStart.
        setL7Description("autoupdate.event.update.product.rescheduled.text", user.getName());
    }

    public User getUser() {
        return user;
    }

    public DateTime getStart() {
        return start;
    }
}
