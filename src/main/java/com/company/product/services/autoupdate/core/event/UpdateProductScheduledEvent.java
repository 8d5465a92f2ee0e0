/*
 * Event recorded when a product update is scheduled. It carries the requesting user and the
 * planned start time, and sets localized title and description keys through AbstractEvent.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(
        uuid = "8F7A727911504DE5BEDFED0647EC4993",
        id = "autoupdate.update.product.scheduled",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class UpdateProductScheduledEvent extends AbstractEvent {

    private User user;

    private DateTime start;

    public UpdateProductScheduledEvent(User user, DateTime start) {
        this.user = user;
        this.start = start;
        setL7Title("autoupdate.event.update.product.scheduled.title");
        // The user's name fills the description text, so the constructor needs a non-null user; a
        // null user throws here before the event exists.
        setL7Description("autoupdate.event.update.product.scheduled.text", user.getName());
    }

    public User getUser() {
        return user;
    }

    public DateTime getStart() {
        return start;
    }
}
