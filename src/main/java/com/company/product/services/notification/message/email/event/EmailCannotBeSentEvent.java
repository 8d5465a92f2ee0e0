/*
 * Transient warning event raised when an email cannot be sent. It turns the failure's cause into a
 * text reason, uses it as the argument of a localized description, and sets a fixed localized
 * title.
 */
package com.company.product.services.notification.message.email.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.Utils;

@EventObject(
        uuid = "2C90509E7686B982017686B982AB0000",
        id = "email.cannot.be.sent",
        isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING}
)
public class EmailCannotBeSentEvent extends AbstractEvent {

    private String reason;

    public EmailCannotBeSentEvent(Throwable cause) {
        // The reason is also kept in a field, so getReason returns the same text that fills the
        // description.
        reason = Utils.getDescription(cause);
        this.setL7Title("event.services.email.cannot.be.sent.title");
        this.setL7Description("event.services.email.cannot.be.sent.text", reason);


    }

    public String getReason() {
        return reason;
    }
}
