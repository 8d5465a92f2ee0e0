/*
 * Persistent event (isTransient false) recording that auto-update was cancelled by a user. The
 * title and description are localisation keys, and the cancelling user's name is the only
 * description parameter.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "5965518BDB3B466F9D9FEDD1F747A7F2",
        id = "autoupdate.cancelled",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AutoUpdateCancelledEvent extends AbstractEvent {
    private User user;

    public AutoUpdateCancelledEvent(User user) {
        this.user = user;
        setL7Title("autoupdate.event.cancelled.title");
        // The user must be non-null, because getName is called on it while the event is being
        // built.
        setL7Description("autoupdate.event.cancelled.text", user.getName());
    }

    public User getUser() {
        return user;
    }
}
