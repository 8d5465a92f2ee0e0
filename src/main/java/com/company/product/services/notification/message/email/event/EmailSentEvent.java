/*
 * Transient info event for a sent email, with a fixed localized title and a description filled
 * with the recipient and subject, in that order.
 */
package com.company.product.services.notification.message.email.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "2C90509E7686B982017686D046D20002",
        id = "email.sent",
        isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class EmailSentEvent extends AbstractEvent {
    // Unlike the failure event, neither argument is kept in a field; they live only in the
    // description arguments.
    public EmailSentEvent(String to, String subject) {
        this.setL7Title("event.services.email.sent.title");
        this.setL7Description("event.services.email.sent.text", to, subject);
    }
}
