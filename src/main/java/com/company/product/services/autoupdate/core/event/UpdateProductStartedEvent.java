/*
 * Event recorded when a product update starts. It keeps the initiator and the user, and picks one
 * of two localized descriptions based on the initiator.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "3DD60A86AE4845E0AF5C237EF75D9F7A",
        id = "autoupdate.update.product.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class UpdateProductStartedEvent extends AbstractEvent {

    private AbstractRequest.INITIATOR initiator;

    private User user;

    public UpdateProductStartedEvent(AbstractRequest.INITIATOR initiator, User user) {
        this.initiator = initiator;
        this.user = user;
        // The title key is the same for both initiators; only the description differs.
        setL7Title("autoupdate.event.update.product.started.title");
        // Only a USER initiator puts the user's name in the text. Any other initiator gets the
        // on-schedule text, so user may be null in that case without failing.
        if(initiator == AbstractRequest.INITIATOR.USER) {
            setL7Description("autoupdate.event.update.product.started.by.user.text", user.getName());
        }
        else {
            setL7Description("autoupdate.event.update.product.started.on.schedule.text");
        }
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }

    public User getUser() {
        return user;
    }
}
